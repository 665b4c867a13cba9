// Stands in for the platform's AbstractOperate: an operation of a form by key, with its option, parameters and the list rows it works on.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private String operateKey;
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private final Map<String, Object> parameter = new HashMap<>();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    /** Named values of this run, e.g. "sourceName" = "MessageCallBackType" when a confirm box reruns it. */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData == null ? new ListSelectedRowCollection() : listSelectedData;
    }

    public String getEntityId() {
        if (view instanceof kd.bos.list.IListView) {
            // a list works on its bill's rows
            return kd.bos.form.FormMetadataCache.getFormConfig(((kd.bos.list.IListView) view).getBillFormId()).getEntityTypeId();
        }
        return view == null ? null : view.getEntityId();
    }

    /** Does the work of the operation (after the plug-ins let it run). */
    public abstract OperationResult execute();

    /** Work left for after the plug-ins' afterDoOperation. */
    public void afterExecute(OperationResult result) {
    }
}

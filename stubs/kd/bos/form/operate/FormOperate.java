// Stands in for the platform's FormOperate: an operation of a form; the keys without a class of their own (delete, submit, refresh, close, ...) work here.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormOperate extends AbstractOperate {

    /** The primary keys the operation works on: the selected list rows, else the form's own data. */
    protected List<Object> targetPks() {
        List<Object> pks = new ArrayList<>(Arrays.asList(getListSelectedData().getPrimaryKeyValues()));
        IDataModel model = getView() == null ? null : getView().getModel();
        if (pks.isEmpty() && model != null && model.isDataLoaded()) {
            Object pk = model.getDataEntity().getPkValue();
            if (pk != null && !Long.valueOf(0L).equals(pk)) {
                pks.add(pk);
            }
        }
        return pks;
    }

    /** Writes the form's data entity into the store. */
    protected OperationResult saveData() {
        OperationResult result = new OperationResult();
        IDataModel model = getView() == null ? null : getView().getModel();
        if (model == null) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject dataEntity = model.getDataEntity(true);
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        model.setDataChanged(false);
        result.setSuccess(true);
        result.getSuccessPkIds().add(dataEntity.getPkValue());
        return result;
    }

    /** Runs submit, delete, close or refresh, the keys create gives this class for. */
    @Override
    public OperationResult execute() {
        String key = getOperateKey().toLowerCase();
        if ("submit".equals(key)) {
            return saveData();
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        switch (key) {
            case "delete":
                List<Object> pks = targetPks();
                if (!pks.isEmpty()) {
                    DeleteServiceHelper.delete(getEntityId(), new QFilter[]{new QFilter("id", "in", pks)});
                }
                result.getSuccessPkIds().addAll(pks);
                if (getView() instanceof IListView) {
                    ((IListView) getView()).refresh();
                }
                break;
            case "close":
                getView().close();
                break;
            case "refresh":
                if (getView() instanceof IListView) {
                    ((IListView) getView()).refresh();
                } else {
                    // a stored form reloads its data from the store and binds it again, as an open does
                    List<Object> stored = targetPks();
                    if (!stored.isEmpty() && getView() instanceof kd.bos.mvc.form.FormView) {
                        kd.bos.mvc.form.FormOpener.createData((kd.bos.mvc.form.FormView) getView(), stored.get(0));
                        kd.bos.mvc.form.FormOpener.bindData((kd.bos.mvc.form.FormView) getView());
                    }
                    getView().updateView();
                }
                break;
        }
        return result;
    }

    /** The operation class for a key: save, saveandnew, new, newentry, enable/disable have their own; other known keys run here; any other key is a Donothing. */
    public static FormOperate create(String operateKey) {
        String key = operateKey == null ? "" : operateKey.toLowerCase();
        FormOperate operate;
        switch (key) {
            case "save":
                operate = new kd.bos.entity.operate.Save();
                break;
            case "saveandnew":
                operate = new kd.bos.entity.operate.SaveAndNew();
                break;
            case "new":
            case "addnew":
                operate = new New();
                break;
            case "newentry":
                operate = new kd.bos.form.operate.formop.NewEntry();
                break;
            case "enable":
            case "disable":
                operate = new kd.bos.entity.operate.StatusConvert();
                break;
            case "submit":
            case "delete":
            case "close":
            case "refresh":
                operate = new FormOperate();
                break;
            default:
                operate = new kd.bos.entity.operate.Donothing();
                break;
        }
        operate.setOperateKey(operateKey);
        return operate;
    }
}

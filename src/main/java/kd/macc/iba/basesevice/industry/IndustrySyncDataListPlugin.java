/*
 * A list plugin for the industry data sync list: the "fetchdata" operation opens the
 * "iba_fetch_data_param" form as an editable modal dialog, and the "fetchdaas" and "tbcorrections"
 * keys currently do nothing here.
 */
package kd.macc.iba.basesevice.industry;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description: 行业系统-行业数据同步列表
 */
public class IndustrySyncDataListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(IndustrySyncDataListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The base handling runs first, then the operate key is checked.
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        //获取数据 弹框
        if ("fetchdata".equals(operateKey)) {
            FormShowParameter showParameter = createFormShowParameter("iba_fetch_data_param");
            getView().showForm(showParameter);
        } else if ("fetchdaas".equals(operateKey)) {

        } else if ("tbcorrections".equals(operateKey)) {
        }
    }

    private FormShowParameter createFormShowParameter(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog opens in EDIT status, so its fields accept input.
        showParameter.setStatus(OperationStatus.EDIT);
        return showParameter;
    }
}

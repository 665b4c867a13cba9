/*
 * Shows the report sync data list without the create, edit or delete buttons. When the fetchdata
 * operation starts, it opens the iba_ind_report_data_param form as a modal dialog in edit status.
 */
package kd.macc.iba.basesevice.industry;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class ReportSyncDataListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // 设置新增、修改、删除按钮不可见
        this.getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The cast assumes the event source is a FormOperate, which carries the operation key.
        String operateKey = ((FormOperate) e.getSource()).getOperateKey();
        if ("fetchdata".equals(operateKey)) {
            FormShowParameter showParameter = createFormShowParameter("iba_ind_report_data_param");
            // The event is not cancelled here, so the fetchdata operation continues after the
            // dialog is shown.
            this.getView().showForm(showParameter);
        }
    }

    private FormShowParameter createFormShowParameter(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // Modal display keeps the list blocked until the parameter form closes.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置一个状态
        showParameter.setStatus(OperationStatus.EDIT);
        return showParameter;
    }
}

/*
 * Replaces the list's "newbill" action with a modal mapping-type picker, iba_mapping_type, opened
 * in add-new mode. The mapping bill itself is then opened from that picker once a type is
 * confirmed.
 */
package kd.macc.iba.basesevice.industry;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class IndexMappingListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only "newbill" is intercepted. Every other operation passes through untouched, and no
        // parent beforeDoOperation is called.
        if ("newbill".equals(operateKey)) {
            FormShowParameter showParameter = createFormShowParameter("iba_mapping_type");
            this.getView().showForm(showParameter);
            e.setCancel(true);
        }
    }

    /**
     * 新增界面参数设置
     */
    private FormShowParameter createFormShowParameter(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // 以模态窗口打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        return showParameter;
    }
}

/*
 * Handles the syndetail operation on the dimension sync log list. After the operation, it takes
 * the first selected log row and opens the iba_dimsynlogdetail form as a modal dialog.
 */
package kd.macc.iba.system;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

/**
 * 维度同步日志 列表
 */
public class DimensionSynlogListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operKey = args.getOperateKey();
        try {
            if ("syndetail".equals(operKey)) {
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
                if (listSelectedData.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择单行操作。",
                            "DimensionSynlogListPlugin_0", "macc-faf-formplugin", new Object[0]));
                    return;
                }
                // Only the first selected row is used, even when several are selected.
                ListSelectedRow listSelectedRow = listSelectedData.get(0);
                // The primary key is used as a Long, so log rows must have numeric keys.
                Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                openDetailForm(primaryKeyValue);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    private void openDetailForm(Long primaryKeyValue) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("iba_dimsynlogdetail");
        // The detail form receives the log id through the "dimlogid" custom parameter.
        showParameter.setCustomParam("dimlogid", primaryKeyValue);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}

/*
 * Modal dialog (iba_fasdialoginputtext) for the free-text value of a filter row whose dimension
 * has no members to pick: the caption names the dimension, and btnok returns the typed text
 * through the close callback that openBy registered.
 */
package kd.macc.iba.dataservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.dialog.SetValueAbstractDialogPlugin;

public class FAFInputTextFormPlugin extends SetValueAbstractDialogPlugin {

    private static final String FORMID = "iba_fasdialoginputtext";
    private static final String TEXTFIELD = "textfield";

    /**
     * 打开文本输入窗口
     *
     * @param caption 标题（维度名称）
     */
    public static void openBy(AbstractFormPlugin plugin, String caption, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.setCaption(caption);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    protected void btnOk() {
        String text = (String) this.getModel().getValue(TEXTFIELD);
        if (StringUtils.isBlank(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入值。", "FAFInputTextFormPlugin_0", "macc-iba-formplugin"));
            return;
        }
        this.getView().returnDataToParent(text.trim());
        this.getView().close();
    }
}

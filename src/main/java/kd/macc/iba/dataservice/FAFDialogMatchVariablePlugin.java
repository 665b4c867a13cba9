/*
 * Modal dialog (iba_fasdialogmatchvariable) for the matching variable of a filter row: a combo of
 * the system variables (FAFSystemVariableEnum) with the stored one chosen; btnok returns the
 * chosen variable's key through the close callback that openBy registered.
 */
package kd.macc.iba.dataservice;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.iba.dialog.SetValueAbstractDialogPlugin;

public class FAFDialogMatchVariablePlugin extends SetValueAbstractDialogPlugin {

    private static final String FORMID = "iba_fasdialogmatchvariable";
    private static final String VARIABLE = "variable";

    /**
     * 打开匹配变量窗口
     *
     * @param variable 已选的变量标识
     */
    public static void openBy(AbstractFormPlugin plugin, String variable, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.setCustomParam(VARIABLE, variable);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ((ComboEdit) this.getControl(VARIABLE)).setComboItems(FAFSystemVariableEnum.getComboItems());
        this.getModel().setValue(VARIABLE, this.getView().getFormShowParameter().getCustomParam(VARIABLE));
    }

    @Override
    protected void btnOk() {
        String variable = (String) this.getModel().getValue(VARIABLE);
        if (StringUtils.isBlank(variable)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择匹配变量。", "FAFDialogMatchVariablePlugin_0", "macc-iba-formplugin"));
            return;
        }
        this.getView().returnDataToParent(variable);
        this.getView().close();
    }
}

/*
 * Opens the page that picks members (measures) of another planning product (EPM or BCM, by the
 * import type) to import as measures of the analysis system that the calling list shows. The page
 * gets the import type and the analysis system id, and its result (the import's ResultDTO) comes
 * back to the caller's closedCallBack under the given action id.
 */
package kd.macc.iba.param;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FAFImportDimMember {

    public static final String FORMID = "iba_importdimmember";
    public static final String PARAM_IMPORTTYPE = "importtype";
    public static final String PARAM_ANASYSTEMID = "anaSystemId";

    private FAFImportDimMember() {
    }

    /**
     * 打开成员（度量）选择导入界面
     *
     * @param plugin 调用的插件，接收回调
     * @param importType 导入来源（epm、bcm）
     * @param actionId 回调标识
     */
    public static void showMember(AbstractFormPlugin plugin, String importType, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption(ResManager.loadKDString("选择导入度量", "FAFImportDimMember_0", "macc-iba-formplugin"));
        fsp.setCustomParam(PARAM_IMPORTTYPE, importType);
        fsp.setCustomParam(PARAM_ANASYSTEMID, plugin.getView().getFormShowParameter().getCustomParam(PARAM_ANASYSTEMID));
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }
}

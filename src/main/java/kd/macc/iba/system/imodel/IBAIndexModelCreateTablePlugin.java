/*
 * Shows a modal dialog where the user sets the physical table number and name for an index model,
 * then creates that table. A caller opens it through openBy with the model id and suggested
 * values. The values are copied into the form's fields and checked at once. Clicking the OK button
 * checks them again, loads the model, builds the table and saves the model. On success it returns
 * "success" to the caller and closes; on failure it stays open and shows the error.
 */
package kd.macc.iba.system.imodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;

/**
 * Description: 指标模型建表
 */
public class IBAIndexModelCreateTablePlugin extends AbstractFormPlugin {

    /**
     * Serves both as the dialog's form id and as the close callback's action id, so the caller's
     * close handler can match on this one key.
     */
    public static final String closecallback = "iba_indexmodelcreatetable";// 云平台form唯一标示
    private static final Log logger = LogFactory.getLog(IBAIndexModelCreateTablePlugin.class);

    public static void openBy(AbstractFormPlugin plugin, String modelPkId, String tablenumber, Object tablename) {
        final FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(IBAIndexModelCreateTablePlugin.closecallback);// 目标页表单
        // 传入自定义参数
        fsp.setCustomParam("modelid", modelPkId);
        fsp.setCustomParam("tablenumber", tablenumber);
        fsp.setCustomParam("tablename", tablename);
        // The callback is bound to the calling plugin, so that plugin receives the "success" value
        // returned below.
        fsp.setCloseCallBack(new CloseCallBack(plugin, IBAIndexModelCreateTablePlugin.closecallback));
        plugin.getView().showForm(fsp);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{ "btnok" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        this.getModel().setValue("number", fsp.getCustomParam("tablenumber"));
        this.getModel().setValue("name", fsp.getCustomParam("tablename"));
        // Shows a tip as soon as the prefilled values fail a check. The result is ignored here;
        // createTable runs the same checks again before doing any work.
        this.valid();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            this.createTable();
        }

    }

    /**
     * The checks run in a fixed order and only the first failure shows a tip. For example, a
     * 16-character number gets only the length tip, even if it contains uppercase letters. An
     * empty number fails silently, with no tip.
     */
    private boolean valid() {
        String number = (String)this.getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            return false;
        } else if (number.length() > 15) {
            this.getView().showTipNotification(ResManager.loadKDString("编号长度超过15个字符，请手动修改。", "IBAIndexModelCreateTablePlugin_0", "macc-iba-formplugin", new Object[0]));
            return false;
        } else if (!number.matches("[0-9a-z_]*")) {
            this.getView().showTipNotification(ResManager.loadKDString("编号只能包含小写字母、数字和下划线，且字符数小于等于15，请重新输入。", "IBAIndexModelCreateTablePlugin_1", "macc-iba-formplugin", new Object[0]));
            return false;
        } else {
            String name = (String)this.getModel().getValue("name");
            // The name must be non-empty and at most 19 characters; a 19-character name passes.
            if (!StringUtils.isEmpty(name) && name.length() <= 19) {
                return true;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("表名称长度需要小于19，请重新输入。", "IBAIndexModelCreateTablePlugin_2", "macc-iba-formplugin", new Object[0]));
                return false;
            }
        }
    }

    private void createTable() {
        if (this.valid()) {
            try {
                String modelId = (String)this.getView().getFormShowParameter().getCustomParam("modelid");
                // modelid must be a decimal long; a parse or load failure is caught below and
                // shown as an error.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(modelId), "iba_indexmodel");
                IndexModelBusinessDynamic indexModelBusinessDynamic = IndexModelBusinessDynamic.create(dynamicObject);
                indexModelBusinessDynamic.setTableNumber((String)this.getModel().getValue("number"));
                indexModelBusinessDynamic.setTableName((String)this.getModel().getValue("name"));
                // The table is created before the model is saved; if either step throws, nothing
                // is returned to the caller and the dialog stays open.
                indexModelBusinessDynamic.createTable();
                indexModelBusinessDynamic.saveChange();
                this.getView().returnDataToParent("success");
                this.getView().close();
            } catch (Exception ex) {
                logger.error("[faf][plugin] createtable", ex);
                this.getView().showErrorNotification(FAFUtils.getExceptionTipMessage(ex));
            }
        }
    }

}

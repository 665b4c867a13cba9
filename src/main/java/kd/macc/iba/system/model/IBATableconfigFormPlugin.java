/*
 * Provides a modal form that sets a data table number and name on an analysis model and creates
 * the table. openBy opens it with the model id, the proposed number and name, and a close
 * callback. afterCreateNewData copies the proposals into the form and validates them at once, so
 * problems show when the form opens. The btnok click validates again, then loads the
 * iba_analysismodel record, applies the values, creates the table, saves, and returns success to
 * the opener.
 */
package kd.macc.iba.system.model;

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
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

/**
 * 分析模型[用于配置分析模型(主模型)对应的数据表名称和创建真实数据库表]
 */
public class IBATableconfigFormPlugin extends AbstractFormPlugin {


    /**
     * Action id of the close callback, which lets the opener tell this form's result apart from
     * its other closes.
     */
    public static final String closecallback = "actionid_pa_tableconfig";
    private static final Log logger = LogFactory.getLog(IBATableconfigFormPlugin.class);

    /**
     * modelPkId is passed as a String because createTable reads it back with a String cast and
     * Long.parseLong.
     */
    public static void openBy(AbstractFormPlugin plugin, String modelPkId, String tablenumber, Object tablename) {
        // 建表
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("iba_tableconfig");
        fsp.setCustomParam("modelid", modelPkId);
        fsp.setCustomParam("tablenumber", tablenumber);
        fsp.setCustomParam("tablename", tablename);
        fsp.setCloseCallBack(new CloseCallBack(plugin, closecallback));
        plugin.getView().showForm(fsp);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = getView();
        FormShowParameter fsp = view.getFormShowParameter();
        getModel().setValue("number", fsp.getCustomParam("tablenumber"));
        getModel().setValue("name", fsp.getCustomParam("tablename"));
        // The result is ignored here; the call only surfaces tips about the proposed values.
        valid();
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            createTable();

        }
    }

    /**
     * Checks run in order and stop at the first failure. Each failure shows its own tip, except an
     * empty number, which fails without one.
     */
    private boolean valid() {
        String number = (String) this.getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            return false;
        } else {
            // For example, a 15-character number is rejected here, before the pattern check.
            if (number.length() > 14) {
                this.getView().showTipNotification(ResManager.loadKDString("数据表编号长度超过14个字符，请手动修改。",
                        "IBATableconfigFormPlugin_0", "macc-iba-formplugin", new Object[]{}));
                return false;
            }
            // matches requires the whole string to fit the pattern, so abc_1 passes while Abc or
            // a-b fails.
            if (!number.matches("[0-9a-z_]*")) {
                this.getView().showTipNotification(ResManager.loadKDString("编号只能包含小写字母、数字和下划线，且字符数应小于等于14，请重新输入。",
                        "IBATableconfigFormPlugin_1", "macc-iba-formplugin", new Object[]{}));
                return false;
            }
            if (number.endsWith("_d")) {
                this.getView().showTipNotification(ResManager.loadKDString("“数据表编号”不能以“_d”结尾，请重新输入。",
                        "IBATableconfigFormPlugin_2", "macc-iba-formplugin", new Object[]{}));
                return false;
            }
        }
        String name = (String) this.getModel().getValue("name");
        // An empty name or one longer than 19 characters is rejected.
        if (StringUtils.isEmpty(name) || name.length() > 19) {
            this.getView().showTipNotification(ResManager.loadKDString("表名称长度需要小于19，请重新输入。",
                    "IBATableconfigFormPlugin_3", "macc-iba-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    private void createTable() {
        if (!valid()) {
            return;
        }
        try {
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
            // Long.parseLong throws on a non-numeric id, and that lands in the catch below like
            // any other failure.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(modelId), "iba_analysismodel");
            ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(dynamicObject);
            dynamic.setTableNumber((String) this.getModel().getValue("number"));
            dynamic.setTableName((String) this.getModel().getValue("name"));
            // The table is created first; saveChange then stores the new number and name on the
            // model.
            dynamic.createTable();
            dynamic.saveChange();
            // success goes back to the opener only when every step above succeeded. On failure the
            // form stays open with an error tip built by FAFUtils.
            this.getView().returnDataToParent("success");
            this.getView().close();
        } catch (Exception ex) {
            logger.error("[faf][plugin] createtable", ex);
            this.getView().showErrorNotification(FAFUtils.getExceptionTipMessage(ex));
        }

    }
}

/*
 * Drives the configuration page of one analysis system. The system id comes from the "anaSystemId"
 * custom parameter. The page fills the left-hand summary labels and per-property counts, then
 * embeds a bos_list in the "listflex" container for the selected property tab. The selected tab
 * key is kept in the page cache under "listPageKey": afterCreateNewData writes it from "tabKey"
 * when the page is opened with fromCustom, click writes it on a tab click, and
 * showEachListPageByKey reads it, falling back to dim_setting. The page also reports a failed
 * table creation after template-based creation, reopens the system settings form modally, and
 * cancels form opening when the license check fails.
 */
package kd.macc.iba.system;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.iba.util.LicenseUtil;

public class IBAAnalysisSystemConfigEdit extends AbstractFormPlugin {

    /**
     * Maps each left-panel tab key to the entity number whose list is shown for it. The keys also
     * name the "<key>_block" controls styled by addPageKeyClickStyle, so a new tab needs an entry
     * here as well as in the key lists of registerListener and click.
     */
    private static final HashMap<String, String> formIdMap = new HashMap<>();

    static {
        formIdMap.put("dim_setting", "iba_dimension");
        formIdMap.put("metric_setting", "iba_measure");
        formIdMap.put("module_setting", "iba_analysismodel");
        formIdMap.put("mapping_setting", "iba_mappingrelationship");
        formIdMap.put("syncschema_setting", "iba_syncdataschema");
    }

    /**
     * Static hook for child edit forms after a save. It only acts when the saving view's app id is
     * "iba". It walks two parents up (edit form, then embedded list, then config page) and
     * refreshes that grandparent only when it is an iba_anasystemconfig page, so the counts there
     * follow the save; sendFormAction forwards the grandparent's updates with the source view's
     * response.
     */
    public static void refreshParentPageAfterSave(IFormView sourceView) {
        String[] permAppIds = new String[]{"iba"};
        if (ArrayUtils.contains(permAppIds, sourceView.getFormShowParameter().getAppId())) {
            IFormView listView = sourceView.getParentView();
            if (listView != null) {
                IFormView anaSystemConfigView = listView.getParentView();
                if (anaSystemConfigView != null && "iba_anasystemconfig".equals(anaSystemConfigView.getEntityId())) {
                    anaSystemConfigView.updateView();
                    sourceView.sendFormAction(anaSystemConfigView);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "edit" opens the settings form, and the other five keys switch the embedded list.
        addClickListeners(new String[]{"dim_setting", "metric_setting", "module_setting", "mapping_setting", "syncschema_setting", "edit"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The flag must be the exact string "true" before "tabKey" preselects a tab. Otherwise the
        // cache stays empty and dim_setting is shown.
        if ("true".equals(showParameter.getCustomParam("fromCustom"))) {
            getPageCache().put("listPageKey", (String) showParameter.getCustomParam("tabKey"));
        }
        showEachListPageByKey();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The failure prompt is queued before the labels are filled. All three steps need
        // "anaSystemId", because getCurrentAnaSystemId throws without it.
        processReturnCreateSystemByTemplate();
        initAnaSystemBasePanel();
        initMulPropertiesPanel();
    }

    /**
     * 处理预置分析体系表创建失败的提示信息
     */
    private void processReturnCreateSystemByTemplate() {
        Map<String, String> returnData = (Map<String, String>) getView().getFormShowParameter().getCustomParam("returnData");
        if (returnData != null) {
            // A missing createTabelFlag also counts as failure; only the exact string "true"
            // suppresses the prompt. returnData is set by the list page when the settings form
            // returns a Map.
            if (!"true".equals(returnData.get("createTabelFlag"))) {
                // The standard Yes/No buttons get localized captions, keyed by their
                // MessageBoxResult values; Yes is the button that leads to the model.
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("稍后处理", "IBAAnalysisSystemConfigEdit_0", "macc-iba-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即前往", "IBAAnalysisSystemConfigEdit_1", "macc-iba-formplugin"));
                getView().showConfirm(null, ResManager.loadKDString("分析模型自动创建数据表失败，请前往分析模型手工重试。", "IBAAnalysisSystemConfigEdit_2", "macc-iba-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("createTabelfailure"), btnNameMaps);
            }
        }
    }

    /**
     * 回调处理创建表结果MessageBox
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the callback id registered in processReturnCreateSystemByTemplate is handled, and
        // choosing No just closes the box.
        if ("createTabelfailure".equals(event.getCallBackId())) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                Map<String, Object> returnData = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("returnData");
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("iba_analysismodel");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // modelId goes through String.valueOf and then Long.valueOf, so it may arrive as a
                // number or as text; for example 123L becomes "123" and then 123.
                fsp.setPkId(Long.valueOf(String.valueOf(returnData.get("modelId"))));
                getView().showForm(fsp);
            }

        }
    }

    /**
     * 初始化左侧北侧基础信息
     */
    private void initAnaSystemBasePanel() {
        DynamicObject currentAnaSystem = FAFAnasystemSettingHelper.getAnasystemSettingById(getCurrentAnaSystemId());
        Label name = getControl("name");
        name.setText(currentAnaSystem.getString("name"));
        Label number = getControl("number");
        number.setText(currentAnaSystem.getString("number"));
        Label modulerange = getControl("modulerange");
        // modulerange is optional; when it is null the label keeps its designed text.
        if (currentAnaSystem.getDynamicObject("modulerange") != null) {
            modulerange.setText(currentAnaSystem.getDynamicObject("modulerange").getString("name"));
        }
        // Hides whichever of the "enable"/"unable" controls does not fit the state: an enabled
        // system hides "unable", and a disabled one hides "enable".
        getView().setVisible(Boolean.FALSE, currentAnaSystem.getBoolean("enable") ? "unable" : "enable");
    }

    /**
     * 初始化左侧南侧各属性标签个数
     */
    private void initMulPropertiesPanel() {
        // Counts are keyed by entity number, matching the formIdMap values. A missing key gives
        // null, which String.valueOf shows as "null".
        Map<String, Integer> anaSystemEachPropertyCount = FAFAnasystemSettingHelper.getAnaSystemEachPropertyCount(getCurrentAnaSystemId());
        Label dimNumber = getControl("label_dim_number");
        dimNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("iba_dimension")));
        Label metricNumber = getControl("label_metric_number");
        metricNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("iba_measure")));
        Label moduleNumber = getControl("label_module_number");
        moduleNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("iba_analysismodel")));
        Label mappingNumber = getControl("label_mapping_number");
        mappingNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("iba_mappingrelationship")));
        Label syncSchemaNumber = getControl("label_syncSchema_number");
        syncSchemaNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("iba_syncdataschema")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("dim_setting".equals(key) || "metric_setting".equals(key) || "module_setting".equals(key)
                || "mapping_setting".equals(key) || "syncschema_setting".equals(key)) {
            // The key goes into the page cache so that showEachListPageByKey, and any later
            // rebuild of the list, picks up this tab.
            getPageCache().put("listPageKey", key);
            showEachListPageByKey();
        } else if ("edit".equals(key)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(getCurrentAnaSystemId());
            billShowParameter.setFormId("iba_anasystemsetting");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // closedCallBack refreshes this page only when the modal returns "1".
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "anaSystemEdit"));
            getView().showForm(billShowParameter);
        }
    }

    /**
     * 展示对应Key的各属性LIST界面
     */
    private void showEachListPageByKey() {
        String listPageKey = getPageCache().get("listPageKey");
        ListShowParameter showParameter = new ListShowParameter();
        // An empty or missing cache value falls back to dim_setting. The reassigned listPageKey
        // then also drives the caption check and the highlight below.
        showParameter.setBillFormId(formIdMap.get((listPageKey = StringUtils.isEmpty(listPageKey) ? "dim_setting" : listPageKey)));
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("listflex");
        // Passes this system's id on to the embedded list's show parameter.
        showParameter.setCustomParam("anaSystemId", getCurrentAnaSystemId());
        // Only the module tab gets an explicit caption.
        if ("module_setting".equals(listPageKey)) {
            showParameter.setCaption(ResManager.loadKDString("分析模型", "IBAAnalysisSystemConfigEdit_3", "macc-iba-formplugin"));
        }
        getView().showForm(showParameter);
        // 更改对应的明细颜色
        addPageKeyClickStyle(listPageKey);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String returnData = (String) closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Only the "anaSystemEdit" callback with return data exactly "1" refreshes the page.
        if ("anaSystemEdit".equals(actionId) && "1".equals(returnData)) {
            getView().updateView();
        }
    }

    /**
     * 设置左侧南侧页签的选中效果
     */
    private void addPageKeyClickStyle(String listPageKey) {
        // Every tab block is rewritten each time, so exactly one matching key gets the themeColor
        // background ("bc") and the rest become transparent. A key outside the map leaves all of
        // them transparent.
        for (String key : formIdMap.keySet()) {
            Map<String, Object> blockStyle = new HashMap<>();
            if (key.equals(listPageKey)) {
                blockStyle.put("bc", "themeColor");
            } else {
                blockStyle.put("bc", "transparent");
            }
            getView().updateControlMetadata(key + "_block", blockStyle);
        }
    }

    /**
     * A missing parameter (toString on null) or non-numeric text is logged and rethrown as
     * KDBizException, which aborts the calling event.
     */
    private Long getCurrentAnaSystemId() {
        try {
            return Long.valueOf(getView().getFormShowParameter().getCustomParam("anaSystemId").toString());
        } catch (Exception ex) {
            LogFactory.getLog(IBAAnalysisSystemConfigEdit.class).error("[faf]edit,system", ex);
            throw new KDBizException("system id not is null.");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Checks the license for the target form's business app and form id. Opening is cancelled
        // when no license is held. The message and the alternate show parameter from the check are
        // set whether or not opening is cancelled.
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(
                checkResult.getCancelFormShowParameter()
        );
    }
}

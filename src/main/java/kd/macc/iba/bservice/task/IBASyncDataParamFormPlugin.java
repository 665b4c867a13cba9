/*
 * Form plugin for a sync-parameter record that keeps its fields consistent with each other.
 * beforeF7Select narrows the model picker to the chosen analysis system and the org picker to orgs
 * the user may use. propertyChanged clears dependent fields when operation, system or model
 * change, and fills the time type from the model's period dimension. beforeDoOperation blocks
 * saving when the chosen model gets a non-empty message from ValidatorTipsUtil.isModelNewVersion.
 * Fields must be filled in order: system first, then model, then org.
 */
package kd.macc.iba.bservice.task;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.dataquery.ModelTableHelper;
import kd.macc.iba.faf.enums.TimeTypeEnum;
import kd.macc.iba.faf.helper.OrgHelper;
import kd.macc.iba.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.iba.model.anasystem.Dimension;
import kd.macc.iba.util.ValidatorTipsUtil;

public class IBASyncDataParamFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_OPERATION = "operation";
    private static final String KEY_SYSTEM = "system";
    private static final String KEY_MODEL = "model";
    private static final String KEY_ORG = "org";
    private static final String KEY_TIME_TYPE = "timetype";
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";

    /**
     * Registers this plugin as the F7 listener for both the model and the org pickers, so both are
     * routed through beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tbmain");
        BasedataEdit model = getControl(KEY_MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit org = getControl(KEY_ORG);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = getModel();
        IFormView view = getView();
        // The app id is used for the permission lookup of the org picker.
        String appId = view.getFormShowParameter().getAppId();
        String key = evt.getProperty().getName();
        if (StringUtils.equals(KEY_MODEL, key)) {
            Long systemId = (Long) model.getValue("system_id");
            // Zero is treated like null, so an unset basedata id also cancels the picker and shows
            // a hint.
            if (systemId == null || systemId == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "IBASyncDataParamFormPlugin_0", "macc-iba-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // Sets filters on the model list for the chosen system, for enabled models and for
            // ModelTableHelper.tableCreatedQFilter, ordered by createtime descending.
            listFilterParameter.getQFilters().add(new QFilter("analysis_system", QCP.equals, systemId));
            listFilterParameter.getQFilters().add(new QFilter("enable", QCP.equals, "1"));
            listFilterParameter.getQFilters().add(ModelTableHelper.tableCreatedQFilter());
            listFilterParameter.setOrderBy("createtime desc");
        } else if (StringUtils.equals(KEY_ORG, key)) {
            Long systemId = (Long) model.getValue("system_id");
            if (systemId == null || systemId == 0) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "IBASyncDataParamFormPlugin_0", "macc-iba-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Selecting an org also needs a model, so org is the last of the three pickers that
            // can open.
            Long modelId = (Long) model.getValue("model_id");
            if (modelId == null || modelId == 0) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "IBASyncDataParamFormPlugin_1", "macc-iba-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            String operation = (String) getModel().getValue(KEY_OPERATION);
            OrgHelper.PermOrgResult permOrgResult = null;
            // Only operation "1" limits the orgs, using the permission set for iba_dataextracting;
            // a user with all-org permission, or any other operation, gets the unfiltered list.
            switch (operation) {
                case "1":
                    permOrgResult = OrgHelper.getPermOrgSet("iba_dataextracting", appId);
                    if (!permOrgResult.hasAllOrgPerm()) {
                        QFilter fetchDataOrgIdFilter = new QFilter("id", QCP.in, permOrgResult.getPermOrgs());
                        listFilterParameter.setFilter(fetchDataOrgIdFilter);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        IFormView view = getView();
        String appId = view.getFormShowParameter().getAppId();
        String key = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(KEY_OPERATION, key)) {
            // Changing operation always clears the chosen model.
            model.setValue(KEY_MODEL, null);
            String operation = (String) model.getValue(KEY_OPERATION);
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) model.getValue(KEY_ORG);
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                return;
            }
            // Collects the selected org ids from the multi-select basedata rows through
            // fbasedataid_id.
            Set<Long> orgIdSet = orgDyCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            OrgHelper.PermOrgResult permOrgResult = null;
            switch (operation) {
                case "1":
                    permOrgResult = OrgHelper.getPermOrgSet("iba_dataextracting", appId);
                    // Keeps the orgs only when the user holds all-org permission or every selected
                    // org is in the permitted set; for example, selected {1,2} with permitted
                    // {1,3} clears the field, and any other operation always clears it.
                    if (!permOrgResult.hasAllOrgPerm() && !permOrgResult.getPermOrgs().containsAll(orgIdSet)) {
                        model.setValue(KEY_ORG, null);
                    }
                    break;
                default:
                    model.setValue(KEY_ORG, null);
                    break;
            }
        } else if (StringUtils.equals(KEY_SYSTEM, key)) {
            // Models are scoped to a system, so choosing a new system clears the chosen model.
            model.setValue(KEY_MODEL, null);
        } else if (StringUtils.equals(KEY_MODEL, key)) {
            Long modelId = (Long) getModel().getValue("model_id");
            if (modelId == null || modelId == 0) {
                return;
            }
            // A non-empty message rejects the model: the field is cleared and the message is
            // shown.
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                model.setValue(KEY_MODEL, null);
                view.showTipNotification(modelNewVersionMsg);
                return;
            }
            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
            Dimension periodDim = analysisModelDimension.getPeriodDim();
            DimensionTypeEnum periodDimensionTypeEnum = periodDim.getDimensionType();
            // Database, assistant-data and period dimensions map to the period time type and also
            // store the dimension's source entity number in periodbasedata. Date maps to the date
            // time type, and any other type clears the model.
            switch (periodDimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, periodDim.getSrcEntityNum());
                    break;
                case DATE:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                    break;
                default:
                    model.setValue(KEY_MODEL, null);
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IDataModel model = getModel();
        IFormView view = getView();
        String key = formOperate.getOperateKey();
        // Repeats the model check from propertyChanged at save time, so a record with such a model
        // is not saved from this form; the save is cancelled and the field is cleared.
        if (StringUtils.equals("save", key)){
            Long modelId = (Long) model.getValue("model_id");
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                model.setValue(KEY_MODEL, null);
                view.showTipNotification(modelNewVersionMsg);
                args.setCancel(true);
            }
        }
    }
}

/*
 * Runs a manual data-fetch task for an analysis model and reports its progress. The user picks an
 * analysis system, a model, organizations and either a period or a date range. The picker filters
 * and the time fields shown depend on earlier choices and on the model's required time dimension.
 * The "fetchdata" operation builds a DataExtractingDTO and hands it to SyncDataExecutor, storing
 * the returned request id in the page cache. onProgress then polls a distributed cache under that
 * id until a final status arrives, after which the results can be opened in the data query view.
 */
package kd.macc.iba.system.dataextract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.ErrorCode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.cache.DistributeCache;
import kd.macc.iba.faf.cache.IDataCacheModule;
import kd.macc.iba.faf.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.macc.iba.faf.datasync.SyncDataExecutor;
import kd.macc.iba.faf.designer.ModelBusinessServiceHelper;
import kd.macc.iba.faf.dto.DataExtractingDTO;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.enums.TimeTypeEnum;
import kd.macc.iba.faf.helper.FAFAnalysisModelHelper;
import kd.macc.iba.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.iba.faf.helper.OrgHelper;
import kd.macc.iba.faf.management.enums.TaskExecTypeEnum;
import kd.macc.iba.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.iba.faf.mservice.AppParamServiceHelper;
import kd.macc.iba.faf.util.DateUtil;
import kd.macc.iba.faf.util.DimensionDyUtil;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;
import kd.macc.iba.system.dataquery.IBADataQueryReviewFormPlugin;
import kd.macc.iba.util.LicenseUtil;

public class IBADataExtractingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(IBADataExtractingFormPlugin.class);
    /**
     * Image shown when a run has ended; changeImage swaps it with gifUrl while a run is in
     * progress.
     */
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";
    /**
     * Keys of panels and buttons that are switched between the parameter view and the progress and
     * result view.
     */
    private static final String FILTER_FLEXPANEL = "filter_flexpanel";
    private static final String COMPLETEFLEXPANEL = "completeflexpanel";
    private static final String BUTTON_CLOSE = "close";
    private static final String BUTTON_VIEWDATA = "viewdata";
    private static final String PARAMETERFLEX = "parameterflex";
    /**
     * Field of each row in the multi-select org collection that holds the selected org id; read by
     * openPADataReview and buildDataExtractingDTO.
     */
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    /**
     * Holds a TimeTypeEnum code that decides which of the date range and the two period pickers is
     * shown and required.
     */
    private static final String KEY_TIME_TYPE = "timetype";
    private static final String KEY_DATE_RANGE = "daterange";
    /**
     * Entity number of the base data behind the model's period dimension; it is compared with
     * "bd_period" and "iba_analysisperiod" to choose the period picker.
     */
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";
    private static final String KEY_ANALYSIS_PERIOD = "analysisperiod";
    private static final String KEY_START_DATE = "range_startdate";
    private static final String KEY_END_DATE = "range_enddate";

    /**
     * Distributed cache read by onProgress and getShowViewTips under keys built from "IBA|" plus
     * the task id from the page cache.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding, so field visibility and required flags follow the values already
        // loaded into the model.
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BUTTON_CLOSE, "cancel", BUTTON_VIEWDATA);

        // These pickers route through beforeF7Select, which filters their lists or cancels the
        // pick.
        BasedataEdit anaSystem = this.getControl("analysis_system");
        anaSystem.addBeforeF7SelectListener(this);
        BasedataEdit analysisModel = this.getControl("analysismodel");
        analysisModel.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        // Registering here lets onProgress be called while the bar runs, which is how task status
        // gets polled.
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);

        // The period controls are null-checked, unlike the controls above, so registration still
        // succeeds when they are absent.
        BasedataEdit accountPeriod = this.getControl(KEY_ACCOUNT_PERIOD);
        if (accountPeriod != null) {
            accountPeriod.addBeforeF7SelectListener(this);
        }
        BasedataEdit analysisPeriod = this.getControl(KEY_ANALYSIS_PERIOD);
        if (analysisPeriod != null) {
            analysisPeriod.addBeforeF7SelectListener(this);
        }
    }

    /**
     * <pre>
     * 关闭
     * 查看数据
     * </pre>
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        IDataModel model = getModel();

        try {
            switch (key) {

                // Returns to the parameter panel and clears the status text and counters, so the
                // next run starts from a blank result.
                case BUTTON_CLOSE:
                    getView().setVisible(Boolean.TRUE, PARAMETERFLEX);
                    getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL, COMPLETEFLEXPANEL);
                    model.setValue("statusinfo", "");
                    model.setValue("executioninfo", "");
                    model.setValue("successcout", "");
                    model.setValue("failcount", "");
                    break;

                case BUTTON_VIEWDATA:
                    openPADataReview();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure in a button handler is shown to the user as a tip instead of
            // propagating.
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }

    }

    /**
     * 基础资料控件过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        // Fetched once; the org and account period cases set their filter on this object, while
        // the model case replaces the whole parameter.
        ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        switch (key) {

            case "analysismodel": {
                Long anaSystemId = (Long) model.getValue("analysis_system_id");

                // An id of 0 is treated the same as no selection.
                if (anaSystemId == null || anaSystemId == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "IBADataExtractingFormPlugin_0", "macc-iba-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter qFilter = ModelBusinessServiceHelper.getAllModelQFilter(anaSystemId);
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Limits the list to the models of the chosen system, newest first.
                param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "createtime desc"));
                break;
            }
            case "org": {
                // Organizations can only be picked after a system and a model are set, because
                // validate checks both.
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("iba_dataextracting", this.getView().getFormShowParameter().getAppId());
                // Users without permission for all orgs see only the ids in their permitted set;
                // users with full permission get no filter.
                if (!permOrgResult.hasAllOrgPerm()) {
                    QFilter orgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                    listFilterParameter.setFilter(orgIdFilter);
                }
                break;
            }
            case KEY_ACCOUNT_PERIOD:
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Shows only periods whose period type equals the group of the model's required
                // time dimension.
                Long modelId = (Long) this.getModel().getValue("analysismodel_id");
                DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
                Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
                QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
                listFilterParameter.setFilter(periodTypeFilter);
                break;
            // The analysis period picker and any other control get no extra filter.
            case KEY_ANALYSIS_PERIOD:
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // 发生改变属性名
        String key = e.getProperty().getName();

        if (StringUtils.equals("analysis_system", key)) {
            // 清空分析模型，重置时间类型
            model.setValue("analysismodel", null);
            model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
        }

        if (StringUtils.equals("analysismodel", key)) {
            Long modelId = (Long) this.getModel().getValue("analysismodel_id");
            // With no model, the form defaults to period time with bd_period, which shows the
            // account period picker once setTimeFieldAttr runs.
            if (modelId == null || modelId == 0L) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                model.setValue(KEY_PERIOD_BASEDATA, "bd_period");
                return;
            }
            // 根据模型，修改时间类型
            DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
            String dimBaseData = timeDimension.getString("dimension_entry.dimension.dimensionsource");
            // A dimension type that getEnum cannot resolve becomes OTHER, which later hides every
            // time field.
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
            if (dimensionTypeEnum == null) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                return;
            }
            switch (dimensionTypeEnum) {
                // 数据库字段、期间、辅助资料
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                    break;
                case DATE:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                    break;
                default:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                    break;
            }
            // 设置时间字段可见、是否必须录入
            setTimeFieldAttr();
        }
        if (StringUtils.equals(KEY_TIME_TYPE, key)) {
            setTimeFieldAttr();
        }
        // Caps how many orgs can be selected. Example: with a limit of 5, moving from 3 orgs to 7
        // restores the 3. If the old value was empty or also over the limit, the field is cleared
        // instead.
        if (StringUtils.equals("org", key) && e.getChangeSet() != null
                && e.getChangeSet().length > 0) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue instanceof DynamicObjectCollection) {
                DynamicObjectCollection orgIds = (DynamicObjectCollection) newValue;
                int size = AppParamServiceHelper.getSyncDataOrgSize();
                if (orgIds.size() > size) {
                    if (oldValue != null && ((DynamicObjectCollection) oldValue).size() <= size) {
                        model.setValue("org", oldValue);
                    } else {
                        model.setValue("org", null);
                    }
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("最多只允许选择%s个组织。", "IBADataExtractingFormPlugin_1", "macc-iba-formplugin", new Object[0]),size));
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Only the "fetchdata" do-nothing operation starts an extraction, and the first attempt is
        // never forced.
        if ((args.getSource() instanceof Donothing)
                && "fetchdata".equals(((Donothing) args.getSource()).getOperateKey())) {
            exeRegisterExtract(false);
        }
    }

    /**
     * 布置执行任务
     *
     * @param force 是否强制执行
     */
    public void exeRegisterExtract(boolean force) {
        // The model id is the executor's first argument, and the other run parameters travel in
        // the DTO.
        Object pkvalue = this.getModel().getValue("analysismodel_id");

        DataExtractingDTO dataExtractingDTO = buildDataExtractingDTO();
        dataExtractingDTO.setTaskExecType(TaskExecTypeEnum.MANUAL.getCode());
        // The force flag is true only when confirmCallBack re-runs after the user answers Yes.
        dataExtractingDTO.setForce(force);

        SyncDataExecutor executor = new SyncDataExecutor(pkvalue, dataExtractingDTO);

        // 校验不通过，取消执行
        ErrorCode sync = executor.sync();
        if ("success".equals(sync.getCode())) {
            // 存储本次取数任务的ID至缓存
            this.getPageCache().put("syncTaskId", executor.getRequestId());

            // 更新变量信息
            changeViewToInitialStart();
            this.getModel()
                    .setValue("statusinfo", ResManager.loadKDString("数据获取中", "IBADataExtractingFormPlugin_2", "macc-iba-formplugin", new Object[0]));
            // 启动进度条
            startProgressBar();
            // The bar is started and then hidden, so progress is seen through statusinfo and the
            // image.
            this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap"});
        } else if ("TO_CONFIRM_YesNo".equals(sync.getCode())) {
            this.getView().showConfirm(sync.getMessage(), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("forceRegister", this));
        } else if ("TO_CONFIRM_OK".equals(sync.getCode())) {
            getView().showConfirm(sync.getMessage(), MessageBoxOptions.OK);
        } else {
            getView().showTipNotification(sync.getMessage());
        }
    }

    /**
     * 确认框选择“是”时，强制执行取数。
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes on the "forceRegister" prompt re-runs the task, this time with force set.
        if ("forceRegister".equals(event.getCallBackId())
                && MessageBoxResult.Yes.equals(event.getResult())) {
            exeRegisterExtract(true);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        IFormView view = this.getView();
        ProgressBar bar = this.getControl("progressbarap");

        // Before any run the page cache has no id, so the key becomes "IBA|null"; unless that
        // entry exists, no branch matches and nothing changes.
        String taskId = this.getPageCache().get("syncTaskId");

        String cacheStatusStr = cache.get("IBA|" + taskId);
        // "true" means fetching is done. The entry is removed, so later polls do nothing until a
        // new status is written under the key.
        if ("true".equals(cacheStatusStr)) {
            // 取数完成，正在执行数据汇总
            cache.remove("IBA|" + taskId);
            progressEvent.setProgress(95);
            this.getModel()
                    .setValue("statusinfo",
                            ResManager.loadKDString("取数完成，正在执行数据汇总。", "IBADataExtractingFormPlugin_3", "macc-iba-formplugin", new Object[0]));
        } else if ("summarySuccess".equals(cacheStatusStr)) {
            progressEvent.setProgress(100);
            // 更新变量信息
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE, BUTTON_VIEWDATA);
            view.setEnable(Boolean.TRUE, "fetch_data");

            // 更新信息
            Long modelId = (Long) this.getModel().getValue("analysismodel_id");
            AnalysisModelDimension modelDimension = new AnalysisModelDimension(modelId);
            // The fetched-row count is reported only when the period dimension comes from
            // bd_period; it is looked up by the task id parsed as a Long.
            if ("bd_period".equals(modelDimension.getPeriodDim().getSrcEntityNum())) {
                String fetchCount = String.valueOf(FAFSyncDataSchemeHelper.getFetchDataCount(Long.valueOf(taskId)));
                this.getModel()
                        .setValue("statusinfo",
                                ResManager.loadKDString("取数已完成，本次获取数据%s条。", "IBADataExtractingFormPlugin_4", "macc-iba-formplugin", new Object[]{fetchCount}));
            } else {
                this.getModel()
                        .setValue("statusinfo", ResManager.loadKDString("取数已完成。", "IBADataExtractingFormPlugin_5", "macc-iba-formplugin", new Object[0]));
            }
            getShowViewTips(taskId);
            // Stopping the bar ends polling, so no later status is read for this task.
            bar.stop();
        } else if (StringUtils.isNotEmpty(cacheStatusStr) && (cacheStatusStr.startsWith("error:") || cacheStatusStr.startsWith("success:"))) {
            // 执行失败，或提前结束
            // 更新变量信息
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE, BUTTON_VIEWDATA);
            view.setEnable(Boolean.TRUE, "fetch_data");
            if (cacheStatusStr.startsWith("success:")) {
                this.getModel().setValue("statusinfo", String.format(ResManager.loadKDString("取数完成，%s", "IBADataExtractingFormPlugin_6", "macc-iba-formplugin", new Object[0]), cacheStatusStr.substring(8)));
            } else {
                this.getModel()
                        .setValue("statusinfo", String.format(ResManager.loadKDString("取数时发生错误：%s。", "IBADataExtractingFormPlugin_7", "macc-iba-formplugin", new Object[0]), cacheStatusStr));
            }
            getShowViewTips(taskId);
            bar.stop();
        }
    }

    private void getShowViewTips(String taskId) {
        // The mapping notice is kept under the task key with "showView" appended; cutting the
        // 9-character "showView:" prefix leaves the detail text shown in the message box.
        String showViewTips = cache
                .get("IBA|" + taskId + "showView");
        if (StringUtils.isNotEmpty(showViewTips) && showViewTips.startsWith("showView:")) {
            getView().showMessage(
                    ResManager.loadKDString("所选组织和期间找不到映射关系，请先维护映射关系再获取数据。", "IBADataExtractingFormPlugin_8", "macc-iba-formplugin", new Object[0]),
                    showViewTips.substring(9), MessageTypes.Default);
        }

    }

    private void init() {
        // Hides the progress and result parts so the form opens on the parameter panel alone.
        getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL, COMPLETEFLEXPANEL, "progressbarap", "cancel", "textfield");
        // 时间字段控制
        setTimeFieldAttr();
    }

    /**
     * 根据时间类型，设置时间字段可见、是否必填
     */
    private void setTimeFieldAttr() {
        IDataModel model = this.getModel();
        // Each time field ends up in exactly one set in every branch: fields made visible and
        // required, or fields hidden and optional.
        Set<String> trueFieldSet = new HashSet<>();
        Set<String> falseFieldSet = new HashSet<>();
        String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        // Example: period time with "iba_analysisperiod" shows and requires analysisperiod, and
        // hides accountperiod and daterange. Any other base data hides both period pickers.
        switch (timeTypeEnum) {
            case DATE:
                trueFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
            case PERIOD:
                String periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    trueFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                } else if (StringUtils.equals("iba_analysisperiod", periodBaseData)) {
                    trueFieldSet.add(KEY_ANALYSIS_PERIOD);
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                } else {
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                }
                falseFieldSet.add(KEY_DATE_RANGE);
                break;
            default:
                falseFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
        }
        String[] trueFields = trueFieldSet.toArray(new String[] {});
        String[] falseFields = falseFieldSet.toArray(new String[] {});

        // Hidden fields are also made optional, so a field the user cannot see never blocks a
        // required-field check.
        setFieldMustInput(true, trueFields);
        setFieldMustInput(false, falseFields);

        setFieldVisible(true, trueFields);
        setFieldVisible(false, falseFields);
    }

    private void setFieldMustInput(boolean flag, String... fields) {
        IFormView view = this.getView();
        for (String field : fields) {
            // Every key passed in must belong to a FieldEdit control on this form; an empty array
            // does nothing.
            FieldEdit fieldEdit = view.getControl(field);
            fieldEdit.setMustInput(flag);
        }

    }

    private void setFieldVisible(boolean flag, String... fields) {
        IFormView view = this.getView();
        view.setVisible(flag, fields);
    }

    /**
     * 打开数据查询界面
     */
    public void openPADataReview() {
        IDataModel model = this.getModel();

        // 组织
        Object org = model.getValue("org");
        // Reads org ids from the multi-select rows into a set, which drops duplicates.
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) org).stream().map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());

        // 分析体系
        Long analysisSystemId = (Long) ((DynamicObject) model.getValue("analysis_system")).getPkValue();
        // 分析模型
        Long analysisModelId = (Long) ((DynamicObject) model.getValue("analysismodel")).getPkValue();

        // The type of the model's required period dimension decides which time filter goes to the
        // query form. Other types, including assistant data, pass only orgs, system and model.
        DimensionTypeEnum dimensionTypeFromNess = DimensionDyUtil
                .getDimensionTypeCodeFromNess(analysisModelId, DimensionNecessityEnum.PERIOD);

        // 期间基础资料编码
        DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(analysisModelId);
        String dimensionsource = timeDimension.getString("dimension_entry.dimension.dimensionsource");

        FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO(analysisSystemId, analysisModelId);
        formDTO.setOrgIds(new ArrayList<>(orgSet));

        if (dimensionTypeFromNess == DimensionTypeEnum.PERIOD || dimensionTypeFromNess == DimensionTypeEnum.DATABASE) {
            // 时间维度为会计期间
            String periodKey = "accountperiod";
            // The picker read follows the dimension source. "iba_analysisperiod" uses the analysis
            // period picker, and anything else uses the account period picker.
            if ("iba_analysisperiod".equals(dimensionsource)) {
                // 时间维度为分析期间
                periodKey = "analysisperiod";
            }
            Object period = model.getValue(periodKey);
            if (period != null) {
                Long periodId = ((DynamicObject) period).getLong("id");
                formDTO.setPeriodId(periodId);
            }
        }else if(dimensionTypeFromNess == DimensionTypeEnum.DATE){
            // 日期范围
            Date range_startdate = (Date) this.getModel().getValue(KEY_START_DATE);
            Date range_enddate = (Date) this.getModel().getValue(KEY_END_DATE);
            formDTO.setStartDate(range_startdate);
            formDTO.setEndDate(range_enddate);
        }
        // Makes the query form search on opening, so the fetched data is shown at once.
        formDTO.setAutoSearch(true);
        IBADataQueryReviewFormPlugin.showForm(this, formDTO);

    }

    /**
     * 校验
     *
     * @return
     */
    public boolean validate() {
        // Called by the org and account period pickers before filtering. The system is checked
        // before the model, so at most one tip is shown.
        IDataModel model = this.getModel();

        // 分析体系
        Object analysisSystem = model.getValue("analysis_system");
        // 分析模型
        Object analysisModel = model.getValue("analysismodel");

        if (analysisSystem == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先录入“分析体系”。", "IBADataExtractingFormPlugin_0", "macc-iba-formplugin", new Object[0]));
            return false;
        } else if (analysisModel == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先录入“分析模型”。", "IBADataExtractingFormPlugin_9", "macc-iba-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 构建执行取数时需要携带的入参
     *
     * @return
     */
    public DataExtractingDTO buildDataExtractingDTO() {
        IDataModel model = this.getModel();

        // 本次取数的组织集合
        MulBasedataDynamicObjectCollection orgDyCol = (MulBasedataDynamicObjectCollection) model
                .getValue("org");
        // Org ids are collected into a set, so the task receives each org once.
        Set<Long> orgIdSet = orgDyCol.stream()
                .map(dy -> dy.getLong(FBASEDATAID_ID))
                .collect(Collectors.toSet());
        // 本次执行时间类型，时间类型
        String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);

        // 期间基础资料
        String periodBaseData = null;
        // 期间Id集合
        Set<Long> periodIdSet = null;
        // 日期范围-开始时间--结束时间
        Date startDate = null;
        Date endDate = null;

        switch (timeTypeEnum) {
            case DATE:
                // 日期范围-开始时间
                startDate = (Date) model.getValue(KEY_START_DATE);
                // 转换一下日期，由于是<日期
                endDate = DateUtil.getNextDay(
                        (Date) model.getValue(KEY_END_DATE), 1);
                break;
            case PERIOD:
                // Only one period id is sent, taken from the picker that matches the base data.
                // Other base data, and non-period time types, leave both the period base data and
                // the id set null.
                periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);

                if (StringUtils.equals("bd_period", periodBaseData)) {
                    long periodId = ((DynamicObject) model.getValue("accountperiod")).getLong("id");
                    periodIdSet = Collections.singleton(periodId);
                } else if (StringUtils.equals("iba_analysisperiod", periodBaseData)) {
                    long periodId = ((DynamicObject) model.getValue("analysisperiod")).getLong("id");
                    periodIdSet = Collections.singleton(periodId);
                }
                break;
            default:
                break;
        }
        // 请注意此处出参两个dimension的赋值情况。
        DynamicObjectCollection dimEntry = getAnalysisModel().getDynamicObjectCollection("dimension_entry");
        String orgDimNumber = null;
        String periodDimNumber = null;
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                orgDimNumber = dim.getDynamicObject("dimension").getString("number");
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                periodDimNumber = dim.getDynamicObject("dimension").getString("number");
            }
        }

        // Constructor argument order matters: org ids, time type, start, end, period base data,
        // period ids, org dimension number, period dimension number.
        return new DataExtractingDTO(orgIdSet, timeType, startDate, endDate, periodBaseData, periodIdSet, orgDimNumber, periodDimNumber);
    }

    /**
     * 刚触发任务，进入初始化进度的界面
     */
    private void changeViewToInitialStart() {
        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, "progressbarap", FILTER_FLEXPANEL);
        // The fetch button stays disabled during the run until onProgress re-enables it on a final
        // status.
        view.setEnable(Boolean.FALSE, "fetch_data");
        view.setVisible(Boolean.FALSE, "textfield", PARAMETERFLEX, BUTTON_CLOSE, BUTTON_VIEWDATA, "cancel");
        changeImage("imageap", gifUrl);
        this.getModel()
                .setValue("statusinfo",
                        ResManager.loadKDString("任务正在初始化", "IBADataExtractingFormPlugin_10", "macc-iba-formplugin", new Object[0]));
    }

    /**
     * 开启进度条
     */
    private void startProgressBar() {
        ProgressBar progressBar = this.getControl("progressbarap");
        // Resetting to 0 before starting keeps the previous run's percentage from showing.
        progressBar.setPercent(0);
        progressBar.start();
    }

    /**
     * 修改图片链接
     *
     * @param apMark
     * @param imageUrl
     */
    private void changeImage(String apMark, String imageUrl) {
        Map<String, Object> data = new HashMap<>();
        // Changes the image by updating the control's "imageKey" metadata, not a model value.
        data.put("imageKey", imageUrl);
        getView().updateControlMetadata(apMark, data);
    }

    /**
     * 获取分析模型动态对象
     *
     * @return
     */
    private DynamicObject getAnalysisModel() {
        // Loads the full model record from storage on every call, using the id of the selected
        // model.
        Long analysisModelId = ((DynamicObject) this.getModel().getValue("analysismodel")).getLong("id");
        return BusinessDataServiceHelper.loadSingle(analysisModelId, "iba_analysismodel");
    }

    /**
     * 预处理打开窗口的事件
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = e.getFormShowParameter().getFormId();
        // Opening the form is cancelled when the license check fails. The message and the
        // alternative form parameter from the check are set in every case.
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }

}

/*
 * Drives the task-management list. When its filter panel opens, it fills the analysis-system,
 * analysis-model and period dropdowns in a chain, each from the value chosen one level above, and
 * it keeps that chain consistent on search and in F7 lookup pickers. The chosen system decides
 * which models are offered, and the model's period type decides which periods are offered; the
 * form's custom parameters (analysis_system, analysis_model, period) and its parent form id supply
 * the defaults. Only enabled models whose first required dimension draws from bd_period qualify, a
 * rule built in getModelIdFilter and reused by every step. The mark_failed operation checks the
 * selected tasks through a dispatched service and asks for confirmation, carrying the task ids as
 * a comma-joined string; the confirm callback parses them back and dispatches manualFail.
 */
package kd.macc.iba.bservice.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.enums.TaskStatusEnum;
import kd.macc.iba.faf.management.factory.TaskParamFactory;
import kd.macc.iba.faf.util.FilterColumnUtil;
import kd.macc.iba.util.LicenseUtil;

/**
 * Holds no fields; all state lives in the view's control filters and form show parameters, so
 * every handler reads them again.
 */
public class IBATaskManagementListPlugin extends AbstractListPlugin {

    /**
     * Runs when the user searches after changing a common filter, and drops dependent custom
     * filters so that a model or period chosen under the previous parent does not reach the new
     * query. Changing the system removes both the model and period filters; changing the model
     * removes only the period filter.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        try {
            Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
            if (!CollectionUtils.isEmpty(currentCommonFilter)) {
                // The FieldName list names the field the user just changed; only its first element
                // is read.
                String currentFieldName = currentCommonFilter.get("FieldName").get(0).toString();
                if ("anamodel.analysis_system.id".equals(currentFieldName)) { // 选中代码字段这边的分析体系，改变了分析体系，要将对应下面的分析模型和期间删除
                    // 分析模型过滤器删除
                    ((List) args.getFilterValues().get("customfilter")).removeIf(t -> ((List) ((Map) t).get("FieldName")).get(0).equals("anamodel.id"));
                    // 分析期间过滤器删除
                    ((List) args.getFilterValues().get("customfilter")).removeIf(t -> ((List) ((Map) t).get("FieldName")).get(0).equals("period.id"));
                } else if ("anamodel.id".equals(currentFieldName)) {
                    // 分析期间过滤器删除
                    ((List) args.getFilterValues().get("customfilter")).removeIf(t -> ((List) ((Map) t).get("FieldName")).get(0).equals("period.id"));
                }
            }
        } catch (Exception exception) {
            // Any failure is rethrown as KDBizException with the nested cause's message when there
            // is one, otherwise with the exception's own message.
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * Sets up the panel in dependency order: system first, because its id selects the model list;
     * then the model, because its period type selects the period list; then org and date defaults.
     * When no system default exists, it returns before the model, org, period or date columns are
     * touched.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        try {
            // 隐藏属性字段的比较类型（等于、不等于）
            FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(),
                    Arrays.asList("anamodel.analysis_system.number", "anamodel.number"), FilterColumnUtil::excludeEqualCompareType);
            // Control filters hold values already selected in the panel; they take priority over
            // the computed defaults below, but may be null on first open.
            ControlFilters controlFilters = ((ListView) this.getView()).getControlFilters();

            Map<String, Object> formShowCustomParams = this.getView().getFormShowParameter().getCustomParams();
            // 初始化分析体系的过滤器数据源，并返回默认值
            String defaultSystemId = initAnalysisSystemFilter(args, formShowCustomParams);
            // Blank means the system column is absent or no enabled analysis system exists, so
            // nothing further down can be filtered.
            if (StringUtils.isBlank(defaultSystemId)) {
                return;
            }

            // 当前分析体系的id值（有可能是已有选中的，有可能是默认的）
            Long currentSystemId = null;
            if (controlFilters != null) {
                List<Object> systemFilterValues = controlFilters.getFilter("anamodel.analysis_system.id");
                if (!CollectionUtils.isEmpty(systemFilterValues)) {
                    // Only the first selected system is used; a stored selection such as "1001"
                    // overrides the default returned above.
                    currentSystemId = Long.parseLong(systemFilterValues.get(0).toString());
                }
            }
            if (currentSystemId == null) {
                currentSystemId = Long.parseLong(defaultSystemId);
            }

            // 初始化分析模型的过滤器数据源，并返回默认值
            String defaultModelId = initAnalysisModelFilter(args, formShowCustomParams, currentSystemId);

            // 设置组织的默认值（取下拉项的第一项）
            FilterColumn orgColumn = args.getFilterColumn("org.number");
            if (orgColumn != null) {
                List<ComboItem> orgComboItems = null;
                // Only scheme and common filter columns expose combo items; any other column type
                // leaves the list null, and no org default is set.
                if (orgColumn instanceof SchemeFilterColumn) {
                    orgComboItems = ((SchemeFilterColumn) orgColumn).getComboItems();
                } else if (orgColumn instanceof CommonFilterColumn) {
                    orgComboItems = ((CommonFilterColumn) orgColumn).getComboItems();
                }
                Object specifyAnalysisModelId = formShowCustomParams.get("analysis_model");
                // The first org item becomes the default only when the list was not opened for a
                // specific analysis model.
                if (specifyAnalysisModelId == null && !CollectionUtils.isEmpty(orgComboItems)) {
                    orgColumn.setDefaultValue(orgComboItems.get(0).getValue());
                }
            }

            // 当前分析模型的id值（有可能是已有选中的，有可能是默认的）
            Long modelId = null;
            if (controlFilters != null) {
                List<Object> modelFilterValues = controlFilters.getFilter("anamodel.id");
                if (!CollectionUtils.isEmpty(modelFilterValues)) {
                    // A previously selected model is kept only if it appears among the qualifying
                    // models of the current system, so that a model left over from another system
                    // cannot drive the period list.
                    QFilter systemFilter = new QFilter("analysis_system.id", "=", currentSystemId);
                    List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("iba_analysismodel",
                            new QFilter[]{getModelIdFilter(systemFilter)}, null, -1);
                    if (primaryKeys.contains(Long.parseLong(modelFilterValues.get(0).toString()))) {
                        modelId = Long.parseLong(modelFilterValues.get(0).toString());
                    }
                }
            }
            // Falls back to the default model; if neither exists, modelId stays null and
            // initAnalysisPeriodFilter leaves the period column as it was.
            if (modelId == null && defaultModelId != null) {
                modelId = Long.parseLong(defaultModelId);
            }

            // 根据分析模型的期间类型初始化分析期间过滤器
            initAnalysisPeriodFilter(args, modelId);

            // 如果是从分析模型传递过来，则含有参数
            // 执行日期默认是今天
            Object specifyAnalysisModelId = formShowCustomParams.get("analysis_model");
            // Opening for a specific analysis model narrows the execution-date default to today.
            if (specifyAnalysisModelId != null) {
                FilterColumn createTimeColumn = args.getFilterColumn("createtime");
                if (createTimeColumn != null) {
                    createTimeColumn.setDefaultValue(CompareTypeEnum.TODAY.getId());
                }
            }

            // 如果是从节点日志打开，执行日期默认为近三个月
            if ("pa_nodelog".equals(this.getView().getFormShowParameter().getParentFormId())) {
                // Opening from the node log sets the last three months instead; both checks run in
                // order, so when both apply this later default wins.
                FilterColumn createTimeColumn = args.getFilterColumn("createtime");
                if (createTimeColumn != null) {
                    createTimeColumn.setDefaultValue(CompareTypeEnum.LASTTHREEMONTH.getId());
                }
            }
        } catch (Exception exception) {
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(errorMessage);
        }

    }

    /**
     * 初始化分析期间过滤器
     *
     * @param args    过滤器容器初始化参数
     * @param modelId 当前分析模型的id值（有可能是已有选中的，有可能是默认的）
     */
    private void initAnalysisPeriodFilter(FilterContainerInitArgs args, Long modelId) {
        // Loads the model from cache to read its period type, then offers the first 20 bd_period
        // records of that type, ordered by number; with a null modelId the method returns before
        // anything is changed.
        FilterColumn periodColumn = args.getFilterColumn("period.number");
        List<ComboItem> periodComboItems = new ArrayList<>(1);
        if (modelId == null) {
            return;
        }
        DynamicObject currentModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "iba_analysismodel");
        // The model must have a periodtype reference, because it is dereferenced without a check.
        QFilter periodTypeFilter = new QFilter("periodtype", "=", currentModel.getDynamicObject("periodtype").getLong("id"));

        if (periodColumn != null) {
            // The limit of 20 caps the dropdown, so periods after the twentieth by number are not
            // offered.
            DynamicObjectCollection periodDys = QueryServiceHelper.query("bd_period", "id,name", new QFilter[]{periodTypeFilter},
                    "number asc", 20);
            if (!CollectionUtils.isEmpty(periodDys)) {
                periodComboItems = periodDys.stream().map(periodDy -> {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(periodDy.getString("name")));
                    item.setValue(String.valueOf(periodDy.getLong("id")));
                    item.setItemVisible(true);
                    return item;
                }).collect(Collectors.toList());
            }
            // Runs even when the query finds nothing, which replaces the column's items with an
            // empty list.
            setComboItems(periodColumn, periodComboItems);

            // 从节点日志打开时，若传递了期间，则使用传递过来的期间值
            Map<String, Object> formShowCustomParams = this.getView().getFormShowParameter().getCustomParams();
            // A period passed from the node log overrides the period default; it is set as a
            // string so that it matches the combo values, which are string ids.
            if ("pa_nodelog".equals(this.getView().getFormShowParameter().getParentFormId())) {
                Object period = formShowCustomParams.get("period");
                if (period != null) {
                    periodColumn.setDefaultValue(period.toString());
                }
            }
        }
    }

    /**
     * 初始化分析体系过滤器
     *
     * @param args                    过滤器容器初始化参数
     * @param formShowCustomParams 表单参数
     * @return 默认分析体系的id
     */
    private String initAnalysisSystemFilter(FilterContainerInitArgs args, Map<String,Object> formShowCustomParams) {
        // Builds the system dropdown from enabled systems and picks a default: the analysis_system
        // parameter when it names an enabled system, otherwise the first item. Returns null when
        // the column is absent or no system is enabled, and filterContainerInit then stops.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // No sort order is given, so which system comes first follows the query's own order.
        DynamicObjectCollection anaSystemDys = QueryServiceHelper.query("iba_anasystemsetting", "id,name", new QFilter[]{enableFilter});
        String defaultSystemId = null;
        FilterColumn systemColumn = args.getFilterColumn("anamodel.analysis_system.number");
        if (systemColumn != null) {
            List<ComboItem> systemComboItems = new ArrayList<>(1);
            if (!CollectionUtils.isEmpty(anaSystemDys)) {
                systemComboItems = anaSystemDys.stream().map(systemDy -> {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(systemDy.getString("name")));
                    item.setValue(String.valueOf(systemDy.getLong("id")));
                    item.setItemVisible(true);
                    return item;
                }).collect(Collectors.toList());
            }
            // The parameter is read as a Long. If it is absent or not among the enabled ids, the
            // first combo item is used; for example, parameter 5 with enabled ids 3 and 7 gives
            // the default "3".
            Long specifyAnaSystemId = (Long) formShowCustomParams.get("analysis_system");
            if (specifyAnaSystemId != null && anaSystemDys.stream().anyMatch((dy) -> (specifyAnaSystemId == dy.getLong("id")))) {
                defaultSystemId = String.valueOf(specifyAnaSystemId);
            } else if (!CollectionUtils.isEmpty(systemComboItems)) {
                defaultSystemId = systemComboItems.get(0).getValue();
            }
            // A null default leaves the column without a default value.
            systemColumn.setDefaultValue(defaultSystemId);
            setComboItems(systemColumn, systemComboItems);
        }
        return defaultSystemId;
    }

    /**
     * 初始化分析模型过滤器
     *
     * @param args                    过滤器容器初始化参数
     * @param formShowCustomParams 表单界面参数
     * @param anaSystemId             分析体系的id
     * @return 默认分析模型的id
     */
    private String initAnalysisModelFilter(FilterContainerInitArgs args, Map<String,Object> formShowCustomParams, Long anaSystemId) {
        // Follows the system filter's pattern, but the candidates are the qualifying models of the
        // given system and the override comes from the analysis_model parameter.
        String defaultModelId = null;
        if (anaSystemId == null) {
            return null;
        }
        // 分析模型的筛选规则：根据当前分析体系过滤，启用的、期间包含在必录维度中。
        QFilter systemFilter = new QFilter("analysis_system.id", "=", anaSystemId);
        // Combines the system condition with getModelIdFilter's id list of enabled models whose
        // first required dimension is a period.
        DynamicObjectCollection anaModelDys = QueryServiceHelper.query("iba_analysismodel", "id,name", new QFilter[]{getModelIdFilter(systemFilter)});
        FilterColumn modelColumn = args.getFilterColumn("anamodel.number");
        if (modelColumn != null) {
            List<ComboItem> modelComboItems = new ArrayList<>(1);
            if (!CollectionUtils.isEmpty(anaModelDys)) {
                modelComboItems = anaModelDys.stream().map(model -> {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(model.getString("name")));
                    item.setValue(String.valueOf(model.getLong("id")));
                    item.setItemVisible(true);
                    return item;
                }).collect(Collectors.toList());
            }
            // With qualifying models 11 and 12, analysis_model 12 gives the default "12", while
            // analysis_model 99 falls back to "11".
            Long specifyAnalysisModelId = (Long) formShowCustomParams.get("analysis_model");
            if (specifyAnalysisModelId != null
                    && anaModelDys.stream().anyMatch((dy) -> (specifyAnalysisModelId == dy.getLong("id")))) {
                defaultModelId = String.valueOf(specifyAnalysisModelId);
            } else if (!CollectionUtils.isEmpty(modelComboItems)) {
                defaultModelId = modelComboItems.get(0).getValue();
            }
            modelColumn.setDefaultValue(defaultModelId);
            setComboItems(modelColumn, modelComboItems);
        }
        // Null when the column is absent or no model qualifies; filterContainerInit then relies
        // only on an existing model selection.
        return defaultModelId;
    }

    /**
     * 设置普通过滤器或方案过滤器中的下拉框项目集合
     *
     * @param filterColumn  过滤器列
     * @param comboItemList 下拉框集合
     */
    private void setComboItems(FilterColumn filterColumn, List<ComboItem> comboItemList) {
        // Column types other than these two are skipped, so the items are not applied to them.
        if (filterColumn instanceof SchemeFilterColumn) {
            ((SchemeFilterColumn) filterColumn).setComboItems(comboItemList);
        } else if (filterColumn instanceof CommonFilterColumn) {
            ((CommonFilterColumn) filterColumn).setComboItems(comboItemList);
        }
    }

    /**
     * 过滤器字段F7前处理
     *
     * @param args 过滤字段 F7前参数
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Narrows each lookup picker to values consistent with the level above: models by the
        // chosen system (by id or by number), and periods by the chosen model's period type. The
        // number-based fields require the parent selection and cancel the picker with a tip when
        // it is missing; the id-based fields just add no extra filter.
        super.filterContainerBeforeF7Select(args);
        try {
            String fieldName = args.getFieldName();
            // 如果是分析模型字段F7，则提供过滤条件为分析体系为过滤器选中的分析体系
            if ("anamodel.id".equals(fieldName)) {
                List<Object> anaSystemIds = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.analysis_system.id");
                if (!CollectionUtils.isEmpty(anaSystemIds)) {
                    // Only the first selected system id is used.
                    QFilter systemIdFilter = new QFilter("analysis_system.id", "=", Long.parseLong(anaSystemIds.get(0).toString()));
                    args.getQfilters().add(getModelIdFilter(systemIdFilter));
                }
            } else if ("anamodel.number".equals(fieldName)) {
                List<Object> anaSystemNumber = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.analysis_system.number");
                if (CollectionUtils.isEmpty(anaSystemNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析体系。", "IBATaskManagementListPlugin_0", "macc-iba-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Blank entries are removed, and if nothing remains the picker is cancelled just
                // as when the list is empty.
                anaSystemNumber = anaSystemNumber.stream().filter(number -> !ObjectUtils.isEmpty(number)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(anaSystemNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析体系。", "IBATaskManagementListPlugin_0", "macc-iba-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Applying the qualifying-model rule on top of the system number makes the picker
                // offer the same models as the dropdown built at init.
                QFilter systemNumberFilter = new QFilter("analysis_system.number", "=", anaSystemNumber.get(0));
                args.getQfilters().add(getModelIdFilter(systemNumberFilter));
            } else if ("period.id".equals(fieldName)) {
                List<Object> anaModelIds = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.id");
                if (!CollectionUtils.isEmpty(anaModelIds)) {
                    // The model is loaded from cache by the first selected id, so that its period
                    // type can limit the periods.
                    DynamicObject currentModel = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(anaModelIds.get(0).toString()),
                            "iba_analysismodel");
                    QFilter periodTypeFilter = new QFilter("periodtype", "=", currentModel.getDynamicObject("periodtype").getLong("id"));
                    args.getQfilters().add(periodTypeFilter);
                }
            } else if ("period.number".equals(fieldName)) {
                List<Object> anaModelNumber = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.number");
                if (CollectionUtils.isEmpty(anaModelNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析模型。", "IBATaskManagementListPlugin_1", "macc-iba-formplugin"));
                    args.setCancel(true);
                    return;
                }
                anaModelNumber = anaModelNumber.stream().filter(number -> !ObjectUtils.isEmpty(number)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(anaModelNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析模型。", "IBATaskManagementListPlugin_1", "macc-iba-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The model is located by both the selected system number and the selected model
                // number, and its period type then restricts the periods.
                List<Object> anaSystemNumber = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.analysis_system.number");
                QFilter systemNumberFilter = new QFilter("analysis_system.number", "=", anaSystemNumber.get(0));
                QFilter modelNumberFilter = new QFilter("number", "=", anaModelNumber.get(0));
                DynamicObject currentModel = BusinessDataServiceHelper.loadSingleFromCache("iba_analysismodel",
                        "periodtype", new QFilter[]{systemNumberFilter, modelNumberFilter});
                args.getQfilters().add(new QFilter("periodtype", "=", currentModel.getDynamicObject("periodtype").getLong("id")));
            }
        } catch (Exception exception) {
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * Loads all enabled models matching the given condition and keeps those whose first required
     * dimension (necessity_dim "1") has bd_period as its dimension source; the result is an id-in
     * filter. Only the first required dimension in entry order counts, so a model whose first
     * required dimension has another source is excluded even if a later required one is the
     * period. When no model qualifies, the in-list is empty and the filter matches nothing.
     */
    private QFilter getModelIdFilter(QFilter systemFilter) {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //符合规则的分析模型ID
        List<Object> validModelIds = new ArrayList<>(2);
        //模型的所有启用数据
        Map<Object, DynamicObject> modelDys = BusinessDataServiceHelper.loadFromCache("iba_analysismodel", new QFilter[]{systemFilter, enableFilter});
        //逐个判断必录维度中，是否包含期间
        for (Map.Entry<Object, DynamicObject> entry : modelDys.entrySet()) {
            DynamicObject model = entry.getValue();
            DynamicObjectCollection dimensionEntry = model.getDynamicObjectCollection("dimension_entry");
            for (DynamicObject dimEntry : dimensionEntry) {
                if ("1".equals(dimEntry.getString("necessity_dim"))) {
                    // A required dimension with no source counts as not qualifying and still ends
                    // the scan for that model.
                    DynamicObject dimensionSource = dimEntry.getDynamicObject("dimension").getDynamicObject("dimensionsource");
                    if (dimensionSource != null && "bd_period".equals(dimensionSource.getString("number"))) {
                        validModelIds.add(entry.getKey());
                    }
                    // 只判断第一个必录维度
                    break;
                }
            }
        }
        return new QFilter("id", "in", validModelIds);
    }

    /**
     * 标记为【执行失败】按钮的逻辑
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For mark_failed, queries the selected tasks through the dispatched queryTask service and
        // cancels for the whole batch if any task is not to-do or processing. Otherwise it shows a
        // Yes/No confirmation whose custom value carries the comma-joined task ids to
        // confirmCallBack.
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // 标记为【执行失败】
        if ("mark_failed".equals(operateKey)) {
            // Each primary key is cast to Long, so the list's keys must be Long values.
            List<Long> taskIds = ((ListView) this.getView()).getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());

            // 查询选中的任务
            QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
            queryTaskParam.setTaskIds(taskIds);
            // The query parameter travels as a JSON string, and the returned data is cast to a
            // DynamicObject array.
            GenericServiceResult<DynamicObject[]> result = (GenericServiceResult<DynamicObject[]>) DispatchServiceHelper.invokeBizService(
                    "macc", "iba", "IBATaskManagementService", "queryTask",new Object[]{SerializationUtils.toJsonString(queryTaskParam)});
            Boolean success = result.getSuccess();
            if (success) {
                DynamicObject[] tasks = result.getData();
                for (DynamicObject task : tasks) {
                    // A single task in any other status cancels the operation for every selected
                    // task.
                    TaskStatusEnum execStatus = TaskStatusEnum.getEnumByCode(task.getString("execstatus"));
                    // 只能标记执行状态为【待执行】和【执行中】的任务
                    if (TaskStatusEnum.TODO != execStatus && TaskStatusEnum.PROCESSING != execStatus) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能将执行状态为【待执行】和【执行中】的任务标记为执行失败。",
                                "IBATaskManagementListPlugin_2", "macc-iba-formplugin"));
                        // 阻断按钮的继续执行
                        args.setCancel(true);
                        return;
                    }
                }
                // The dialog appears only when tasks came back, and the count in its message is
                // the number returned; for example, three tasks give "3".
                if (ArrayUtils.isNotEmpty(tasks)) {
                    this.getView().showConfirm(String.format(
                            ResManager.loadKDString(
                                    "系统将选中的%s条任务的状态标记为执行失败，但并不会影响任务的正常执行，后续执行新的任务有可能会导致分析模型的数据与预期不符合，请确认是否继续？",
                                    "IBATaskManagementListPlugin_3", "macc-iba-formplugin"
                            ), tasks.length), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("mark_failed", this), null,
                            Stream.of(tasks).map(task -> task.getString("id")).collect(Collectors.joining(",")));
                }
            } else {
                // A failed query shows the service's message, and setCancel is not called on this
                // path.
                this.getView().showTipNotification(result.getMessage());
            }
        }
    }

    /**
     * 【标记为执行失败】按钮出现的提示框，点击【是】按钮后的业务事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on Yes in the mark_failed dialog. The ids stored as the custom value are
        // parsed back to Long, so "101,102" becomes [101, 102]; they are sent to manualFail, and
        // the list is refreshed to show the new status.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        if ("mark_failed".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            List<Long> taskIds = Stream.of(customValue.split(",")).map(Long::parseLong).collect(Collectors.toList());
            // 更新任务状态为【执行失败】
            DispatchServiceHelper.invokeBizService("macc", "iba", "IBATaskManagementService",
                    "manualFail", new Object[]{taskIds});
            // 刷新列表
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Checks the license for the business app and the list's bill form before the list opens;
        // without a license the open is cancelled, and the check's message and cancel form show
        // parameter are passed on.
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = ((ListShowParameter) e.getFormShowParameter()).getBillFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}

/*
 * Validates the report's query filters and then builds a value tree of index values for the chosen
 * value-tree schema, which it pushes to a custom front-end control. verifyQuery checks that the
 * schema, the org and a period or date range are filled in, and that the schema's index model
 * still exists with both necessary dimensions. afterQuery reloads the schema, gathers its indexes
 * into one map of IndexInfo, and builds org, period and advanced-filter conditions. It reads
 * stored values from the model's table view, fills the values still empty through a per-index
 * trial calculation, then sends an INIT request. Every step changes the same IndexInfo objects in
 * place, so the order of the steps matters.
 */
package kd.macc.iba.formplugin.valuetree;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.data.DateRange;
import kd.macc.iba.data.ModelBusinessDynamic;
import kd.macc.iba.data.indexmodel.IMDimension;
import kd.macc.iba.data.indexmodel.IndexModelDimension;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.enums.IndexFrontActionEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.formplugin.valuetree.helper.FrontMessageHelper;
import kd.macc.iba.formplugin.valuetree.helper.IndexHelper;
import kd.macc.iba.formplugin.valuetree.helper.ValueTreeHelper;
import kd.macc.iba.helper.ModelTableHelper;
import kd.macc.iba.index.front.FrontEventRequest;
import kd.macc.iba.index.front.IndexInfo;
import kd.macc.iba.index.result.InitResult;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 指标价值树查询报表插件
 */
public class IndexAnalysisRptPlugin extends AbstractReportFormPlugin {

    private static final Log logger = LogFactory.getLog(IndexAnalysisRptPlugin.class);

    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    /**
     * Collects the display name of every required input left empty and reports them together in
     * one tip, returning false. It returns false earlier, with a specific tip, when the index
     * model is gone or lacks the org or period necessary dimension. It returns true only when
     * nothing is missing.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<String> nullProperty = new ArrayList<>(16);
        FilterInfo filter = queryParam.getFilter();
        IDataModel model = this.getModel();
        // The schema comes from the page model, while the period, date range and org below are
        // read from the query filter items.
        DynamicObject schema = (DynamicObject) model.getValue("valuetreeschema");
        if (schema == null) {
            IDataEntityProperty property = model.getProperty("valuetreeschema");
            nullProperty.add(String.format("“%s”", property.getDisplayName().toString()));
        } else {
            // Reloads the full schema from cache by id so that "indexmodel.id" can be read from
            // it.
            schema = BusinessDataServiceHelper.loadSingleFromCache(schema.getLong("id"),
                    "iba_valuetreeschema");
            DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(schema.getLong("indexmodel.id"), "iba_indexmodel");
            if (indexModel == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("指标模型已不存在。", "IndexAnalysisRptPlugin_0", "macc-iba-formplugin"));
                return false;
            }
            ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
            Map<String, String> necessaryDim = modelBusinessDynamic.getNecessaryDim();
            // afterQuery uses key "0" as the org field and key "1" as the period field, so a model
            // lacking either cannot be queried.
            if (!necessaryDim.containsKey("0") || !necessaryDim.containsKey("1")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该模型不存在组织或期间必要维度。", "IndexAnalysisRptPlugin_1", "macc-iba-formplugin"));
                return false;
            }
            long modelId = indexModel.getLong("id");
            IndexModelDimension indexModelDimension = new IndexModelDimension(modelId);
            Dimension dimension = indexModelDimension.getPeriodDim();

            DimensionTypeEnum dimensionType = dimension.getDimensionType();
            // DATABASE and PERIOD have no break and fall through into the ASSISTANTDATA block, so
            // all three check the same period filter item.
            switch (dimensionType) {
                case DATABASE:
                    // 期间基础资料
                case PERIOD:
                    // 期间
                case ASSISTANTDATA:
                {
                    String periodFieldNumber = this.getPeriodFieldNumber(dimension);
                    // Any result other than "bd_period", including the null returned for
                    // non-database types, selects the "paperiod" filter item.
                    String fieldNumber = "bd_period".equals(periodFieldNumber) ? "period" : "paperiod";
                    DynamicObject period = (DynamicObject) filter.getFilterItem(fieldNumber).getValue();
                    if (period == null) {
                        nullProperty.add(ResManager.loadKDString("期间", "IndexAnalysisRptPlugin_3", "macc-iba-formplugin"));
                    }
                    break;
                }
                // 日期范围
                case DATE:
                {
                    // A date-range period dimension needs both ends; one missing end adds the
                    // single "date range" entry.
                    Date startDate = (Date) filter.getFilterItem("startdate").getValue();
                    Date endDate = (Date) filter.getFilterItem("enddate").getValue();
                    if (startDate == null || endDate == null) {
                        nullProperty.add(ResManager.loadKDString("日期范围", "IndexAnalysisRptPlugin_2", "macc-iba-formplugin"));
                    }
                    break;
                }
                // Other period dimension types add no period requirement.
                default:
                    break;
            }
        }

        DynamicObject org = (DynamicObject) filter.getFilterItem("org").getValue();
        if (org == null) {
            IDataEntityProperty property = model.getProperty("org");
            nullProperty.add(String.format("“%s”", property.getDisplayName().toString()));
        }
        // With no schema, the period dimension type is unknown, so the "period" field is reported
        // instead. For example, an empty schema and an empty org give a tip listing three names:
        // schema, org and period.
        if (schema == null) {
            IDataEntityProperty property = model.getProperty("period");
            nullProperty.add(String.format("“%s”", property.getDisplayName().toString()));
        }
        if (!nullProperty.isEmpty()) {
            String join = String.join("、", nullProperty);
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请按要求填写%s。", "IndexAnalysisRptPlugin_5", "macc-iba-formplugin"), join));
            return false;
        }
        return true;
    }

    /**
     * Returns the source entity number only for database-type dimensions and null otherwise;
     * callers compare the result only against "bd_period".
     */
    public String getPeriodFieldNumber(Dimension periodDim) {
        return periodDim.getDimensionType().isDataBaseType() ? periodDim.getSrcEntityNum() : null;
    }

    /**
     * Runs after verifyQuery has passed, so the schema is taken as non-null. Steps run in a fixed
     * order: build the index map, check the table, build filters, read stored values,
     * trial-calculate the gaps, and send. An early return sends nothing to the front end.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        try {
            // 获取基础参数
            IDataModel model = this.getModel();
            DynamicObject schema = (DynamicObject) model.getValue("valuetreeschema");
            schema = BusinessDataServiceHelper.loadSingleFromCache(schema.getLong("id"),
                    "iba_valuetreeschema");
            Map<Long, IndexInfo> indexInfoMap = this.buildIndexInfoMap(schema);
            // With no used entries and no top index there is nothing to show.
            if (indexInfoMap.isEmpty()) {
                return;
            }
            DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(schema.getLong("indexmodel.id"), "iba_indexmodel");
            ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
            // 检查表是否已创建
            if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
                // Without the model's data table there is nothing to read, so nothing is sent.
                return;
            }
            // 构建和验证过滤器
            FilterBuilder filterBuilder = modelBusinessDynamic.buildAndValidateFilter(
                    (FilterGrid) this.getView().getControl("filtergridap"), true);
            // A null builder means the advanced filter breaks the rule shown by
            // showFilterErrorMessage.
            if (filterBuilder == null) {
                this.showFilterErrorMessage();
                return;
            }
            // 构建维度映射与过滤
            IndexModelDimension indexModelDimension = new IndexModelDimension(indexModel.getLong("id"));
            // 构建查询条件：组织、期间与高级过滤器条件
            Map<String, String> necessaryDim = modelBusinessDynamic.getNecessaryDim();
            // The org condition uses the field under necessary-dimension key "0" and the org id
            // from the page model.
            QFilter orgFilter = new QFilter(necessaryDim.get("0"), "=", model.getValue("org_id"));
            // May be null when no period value is set; later steps then add no period condition.
            QFilter periodFilter = buildPeriodFilter(model, indexModelDimension, queryParam, necessaryDim.get("1"));
            Map<Long, Object[]> dimFilters = buildDimensionFilters(indexModelDimension, filterBuilder,
                    model.getValue("org_id"), periodFilter);
            // Null means an advanced filter condition named a dimension already filtered by org,
            // period or an earlier condition.
            if (dimFilters == null) {
                return;
            }
            logger.info("[MACC-IBA-IndexAnalysisRptPlugin] dimFilters:\n{}", JSON.toJSONString(dimFilters));
            // Index entities keyed by id; later steps use them to convert raw values and to get
            // each index number.
            Map<Object, DynamicObject> indexMap = BusinessDataServiceHelper.loadFromCache("iba_fasindex", new QFilter[]{
                    new QFilter("id", "in", indexInfoMap.keySet())});

            // 执行查询并处理结果
            queryIndexValues(modelBusinessDynamic, orgFilter, periodFilter, filterBuilder.getQFilter(),
                    indexInfoMap, indexMap, dimFilters);
            // Runs after queryIndexValues, so only indexes still without a single stored value
            // reach the trial calculation.
            logger.info("[MACC-IBA-IndexAnalysisRptPlugin] indexMap:\n{}", JSON.toJSONString(indexInfoMap));

            // 试算获取未填报指标数据
            processMissingIndexValues(indexInfoMap, dimFilters, indexMap);
            sendResultToFront(schema, indexInfoMap);

        } catch (Exception ex) {
            // Any failure is logged and rethrown as a business exception with the cause's message
            // appended.
            logger.error("[MACC-IBA-IndexAnalysisRptPlugin] Query processing failed", ex);
            throw new KDBizException(ResManager.loadKDString("指标价值树查询处理失败: ", "IndexAnalysisRptPlugin_6", "macc-iba-formplugin") + ex.getMessage());
        }
    }

    /**
     * 构建指标信息映射
     */
    private Map<Long, IndexInfo> buildIndexInfoMap(DynamicObject schema) {
        // Only entries marked "isuse" are kept, keyed by index id. Collectors.toMap throws if two
        // used entries share an index id, and afterQuery wraps that error.
        DynamicObjectCollection entryEntity = schema.getDynamicObjectCollection("entryentity");
        Map<Long, IndexInfo> indexInfoMap = entryEntity.stream().filter(x -> x.getBoolean("isuse")).collect(
                Collectors.toMap(x -> x.getLong("fasindex.id"),
                        x -> new IndexInfo(x.getString("fasindex.id"), x.getString("fasindex.name"), "", true)));
        // 加入顶部指标
        DynamicObject topIndex = schema.getDynamicObject("topindex");
        if (topIndex != null) {
            // The top index gets false as its fourth argument where entries get true. It replaces
            // an entry that has the same index id.
            indexInfoMap.put(topIndex.getLong("id"),
                    new IndexInfo(topIndex.getString("id"), topIndex.getString("name"), "", false));
        }
        return indexInfoMap;
    }

    /**
     * 构建期间过滤器
     */
    private QFilter buildPeriodFilter(IDataModel model, IndexModelDimension indexModelDimension,
                                      ReportQueryParam queryParam, String necessaryDimKey) {
        // Selects the period field the same way as verifyQuery but reads the period from the page
        // model. It returns null when the value is missing or the dimension type is not handled.
        Dimension dimension = indexModelDimension.getPeriodDim();

        DimensionTypeEnum dimensionType = dimension.getDimensionType();
        switch (dimensionType) {
            case DATABASE:
                // 期间基础资料
            case PERIOD:
                // 期间
            case ASSISTANTDATA: {
                String periodFieldNumber = this.getPeriodFieldNumber(dimension);
                String fieldNumber = "bd_period".equals(periodFieldNumber) ? "period" : "paperiod";
                DynamicObject period = (DynamicObject) model.getValue(fieldNumber);
                return period != null ? new QFilter(necessaryDimKey, "=", period.get("id")) : null;
            }
            // 日期范围
            case DATE: {
                // A date-range dimension becomes a time-section condition on the
                // necessary-dimension field, built by ValueTreeHelper.timeSection.
                Date startDate = (Date) queryParam.getFilter().getFilterItem("startdate").getValue();
                Date endDate = (Date) queryParam.getFilter().getFilterItem("enddate").getValue();
                return startDate != null && endDate != null
                        ? ValueTreeHelper.timeSection(necessaryDimKey, new DateRange(startDate, endDate))
                        : null;
            }
            default:
                return null;
        }
    }

    /**
     * 构建维度过滤器
     */
    private Map<Long, Object[]> buildDimensionFilters(IndexModelDimension indexModelDimension,
                                                      FilterBuilder filterBuilder, Object orgId, QFilter periodFilter) {
        // Maps a dimension id to a one-element array holding its member value. processedDims holds
        // the field names already filtered, so that no dimension is restricted twice.
        Map<Long, Object[]> dimFilters = new HashMap<>(8);
        LinkedHashMap<String, IMDimension> dimensionMap = indexModelDimension.getDimensionMap();
        Set<String> processedDims = new HashSet<>(8);

        // 组织过滤
        addDimensionFilter(dimFilters, dimensionMap, null, orgId, processedDims, "org");

        // 期间过滤
        if (periodFilter != null) {
            // The period filter's property is the necessary-dimension field, which is looked up
            // directly in the dimension map.
            addDimensionFilter(dimFilters, dimensionMap, periodFilter.getProperty(), periodFilter.getValue(), processedDims, "period");
        }

        // 高级过滤器条件
        for (QFilter filter : filterBuilder.getQFilters()) {
            // A property such as "costcenter.number" splits into field "costcenter" and value
            // field "number". The whole split array is passed on as the context.
            String[] split = filter.getProperty().split("\\.");
            String field = split[0];
            Object value = filter.getValue();
            // Filtering a field a second time, such as a repeated advanced condition, ends the
            // build with null after showing the filter tip.
            if (processedDims.contains(field)) {
                this.showFilterErrorMessage();
                return null;
            }
            addDimensionFilter(dimFilters, dimensionMap, field, value, processedDims, split);
        }

        return dimFilters;
    }

    /**
     * 添加维度过滤
     */
    private void addDimensionFilter(Map<Long, Object[]> dimFilters, LinkedHashMap<String, IMDimension> dimensionMap,
                                    String property, Object value, Set<String> processedDims, Object context) {
        // The context picks the branch: "org", "period", or a String[] from an advanced filter.
        // Nothing is added when no dimension is found or the value resolves to null.
        Dimension dim = null;
        Object resolvedValue = value;

        // 根据上下文确定如何处理维度
        if ("org".equals(context)) {
            // Takes the first dimension in the map's insertion order as the org dimension. With a
            // null property the literal "org" is recorded as processed.
            Optional<IMDimension> orgDimOptional = dimensionMap.values().stream().findFirst();
            if (orgDimOptional.isPresent()) {
                dim = orgDimOptional.get().getDimension();
                processedDims.add(property != null ? property : "org");
            }
        } else if ("period".equals(context)) {
            // A property that is not a key of the dimension map yields no dimension, so the period
            // adds no entry.
            dim = Optional.ofNullable(dimensionMap.get(property))
                    .map(IMDimension::getDimension)
                    .orElse(null);
            if (dim != null) {
                processedDims.add(property);
            }
        } else if (context instanceof String[]) {
            // 高级过滤器条件
            String[] split = (String[]) context;
            String field = split[0];
            dim = Optional.ofNullable(dimensionMap.get(field))
                    .map(IMDimension::getDimension)
                    .orElse(null);
            if (dim != null) {
                // Turns the filter's value into the member's primary key when the dimension has a
                // source entity.
                resolvedValue = resolveDimensionValue(dim, split, value);
                processedDims.add(field);
            }
        }

        // 添加到维度过滤映射
        if (dim != null && resolvedValue != null) {
            // The value is wrapped in a one-element array; a later put for the same dimension id
            // replaces the earlier one.
            dimFilters.put(dim.getId(), new Object[]{resolvedValue});
            logger.info("[MACC-IBA-IndexAnalysisRptPlugin] {} => {}", dim.getSrcEntityNum(), resolvedValue);
        }
    }

    /**
     * 解析维度值
     * @param dim 维度对象
     * @param split 分割后的字段名称数组
     * @param value 原始值
     * @return 解析后的值
     */
    private Object resolveDimensionValue(Dimension dim, String[] split, Object value) {
        // Dimensions without a source entity keep the raw filter value unchanged.
        if (StringUtils.isEmpty(dim.getSrcEntityNum())) {
            return value;
        }

        // "costcenter.number" looks up by "number". A bare field, or a property with three or more
        // segments, looks up by "id".
        String valueField = split.length == 2 ? split[1] : "id";
        QFilter qFilter = new QFilter(valueField, "=", value);
        kd.macc.iba.faf.bservice.system.Dimension dimension = kd.macc.iba.faf.bservice.system.Dimension.create(dim.getDimensionDy());
        // Adds the dimension's own origin condition, when it has one, to the lookup.
        QFilter originQFilter = dimension.getOriginQFilter(true);
        if (originQFilter != null) {
            qFilter.and(originQFilter);
        }

        // Returns the primary key of the matched record. No match gives null, and
        // addDimensionFilter then skips the dimension.
        return Optional.ofNullable(BusinessDataServiceHelper.loadSingleFromCache(dim.getSrcEntityNum(), qFilter.toArray()))
                .map(DataEntityBase::getPkValue)
                .orElse(null);
    }

    /**
     * 查询指标值
     */
    private void queryIndexValues(ModelBusinessDynamic modelBusinessDynamic, QFilter orgFilter, QFilter periodFilter,
                                  QFilter qFilter, Map<Long, IndexInfo> indexInfoMap, Map<Object, DynamicObject> indexMap,
                                  Map<Long, Object[]> dimFilters) {
        // Reads stored values only when every model dimension has exactly one filter value. For
        // example, four model dimensions with three filters skip this step and leave all values to
        // the trial calculation.
        Set<String> modelDimFieldSet = modelBusinessDynamic.getDynamic().getDynamicObjectCollection("dimensionentry")
                .stream()
                .map(dim -> dim.getString("dimension.number"))
                .collect(Collectors.toSet());
        if (modelDimFieldSet.size() != dimFilters.size()) {
            return;
        }
        String tableView = modelBusinessDynamic.getTableNumberView();

        QFilter combinedFilter = orgFilter;
        if (periodFilter != null) {
            combinedFilter = combinedFilter.and(periodFilter);
        }
        if (qFilter != null) {
            combinedFilter = combinedFilter.and(qFilter);
        }
        // Limits the rows to the indexes held in the map.
        combinedFilter = combinedFilter.and("index_pk", "in", indexInfoMap.keySet());

        logger.info("[MACC-IBA-IndexAnalysisRptPlugin] QFilter:\n{}", combinedFilter.toString());
        // 同一指标存在多条结果时不取值
        Set<Long> seenIndexPks = Sets.newHashSetWithExpectedSize(indexInfoMap.size());
        // 使用数据集查询指标值
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.iba.formplugin.index.IndexAnalysisRptPlugin", tableView,
                "index_pk, index_value, index_valuetype", new QFilter[]{combinedFilter}, null)) {
            // Only rows whose value type is C_00 and whose index is in the map count. The first
            // such row sets the value. Any later row for the same index clears it to null and
            // keeps it null. For example, rows 5 and 7 for index 1001 leave 1001 empty, so it goes
            // on to the trial calculation.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long indexPk = row.getLong("index_pk");
                IndexInfo indexInfo = indexInfoMap.get(indexPk);
                // 只处理实际存在的指标ID
                if (indexInfo != null && FAFComparisonEnum.C_00.getCode().equals(row.getString("index_valuetype"))) {
                    if (seenIndexPks.contains(indexPk)) {
                        indexInfo.setValue(null);
                        continue;
                    }
                    indexInfo.setValue(IndexHelper.convertIndexValue(indexMap.get(indexPk), row.getString("index_value")));
                    seenIndexPks.add(indexPk);
                }
            }
        }
    }

    /**
     * 处理未填报指标
     */
    private void processMissingIndexValues(Map<Long, IndexInfo> indexInfoMap, Map<Long, Object[]> dimFilters,
                                           Map<Object, DynamicObject> indexMap) {
        // Every index whose value is still empty is trial-calculated with comparison type C_00 and
        // the same dimension filters.
        String comparisonTypes = FasIndexComparisonEnum.C_00.getCode();
        for (Map.Entry<Long, IndexInfo> entry : indexInfoMap.entrySet()) {
            Long fasIndexId = entry.getKey();
            IndexInfo indexInfo = entry.getValue();
            if (StringUtils.isNotEmpty(indexInfo.getValue())) {
                continue;
            }
            String number = indexMap.get(fasIndexId).getString("number");
            // The result column for an index is "_index_" followed by its number; for example,
            // number "ROE" reads column "_index_ROE".
            String indexKey = "_index_" + number;
            // 构建查询参数
            QueryFasIndexParam queryParam = new QueryFasIndexParam(fasIndexId, comparisonTypes, dimFilters);
            // 执行查询并处理结果
            try (DataSet dataSet = FasIndexHelper.queryFasIndexData(queryParam)) {
                // The first row with a non-null value wins. The value is converted, flagged with
                // setFromCommitMix(true), and the remaining rows are not read.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Object value = row.get(indexKey);

                    if (value != null) {
                        indexInfo.setValue(IndexHelper.convertIndexValue(indexMap.get(fasIndexId), value.toString()));
                        indexInfo.setFromCommitMix(true);
                        break;
                    }
                }

            } catch (Exception e) {
                // A failure for one index is logged and the loop goes on, so the other indexes are
                // still calculated.
                logger.error("[MACC-IBA-IndexAnalysisRptPlugin]，试计算获取指标值失败，indexNumber：{}，error：{}", number, e.getMessage(), e);
            }
        }
    }

    /**
     * 将结果发送到前端
     */
    private void sendResultToFront(DynamicObject schema, Map<Long, IndexInfo> indexInfoMap) {
        // 检查是否有构成分析配置
        boolean hasCompositionAnalysis = schema.getDynamicObjectCollection("analysistype").stream()
                .anyMatch(dy -> AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue()
                        .equals(dy.getString("fbasedataid.number")));
        // 构建初始化结果
        InitResult initResult = new InitResult(schema.getString("indexdatainfo_tag"),
                new ArrayList<>(indexInfoMap.values()),
                schema.getString("status"), hasCompositionAnalysis);
        // The flag is true when any "analysistype" entry has the composition-analysis number. The
        // IndexInfo values are sent in the map's iteration order as an INIT request to
        // "customcontrolap".
        FrontMessageHelper.sendRequestToFront((CustomControl) getView().getControl("customcontrolap"),
                FrontEventRequest.of(IndexFrontActionEnum.INIT.getCode(), initResult));
    }

    /**
     * 显示过滤错误信息
     */
    private void showFilterErrorMessage() {
        // The tip says that member values must be single-select and that conditions may only be
        // joined with "and". It is used both for an invalid filter builder and for a dimension
        // filtered twice.
        this.getView().showTipNotification(
                ResManager.loadKDString("指标价值树查询逻辑只支持维度成员值单选，逻辑只允许使用“并且”，请修改。", "IndexAnalysisRptPlugin_4", "macc-iba-formplugin"));
    }

}

/*
 * Runs a data service's query (DataServiceQueryDTO): for an analysis or index model ("0", "2") it
 * reads the model's table with the chosen fields, the service's and the report header's filters,
 * then groups, aggregates and sorts; for a fasindex ("1") it calculates the index with the
 * dimension settings that fillDimensionSetting puts into the report's parameters.
 */
package kd.macc.iba.dataservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;

public class DataServiceQueryHelper {

    /**
     * The same key is passed to QueryServiceHelper.queryDataSet and to Algo.create, so every
     * DataSet built here is created under one algo key.
     */
    private static final String ALGO_KEY = "kd.macc.iba.dataservice.DataServiceQueryHelper";
    /** 预览的行数 */
    private static final int PREVIEW_ROWS = 10;

    private DataServiceQueryHelper() {
    }

    public static DataSet getDataServiceDataSet(DataServiceQueryDTO queryDTO, boolean preview) {
        // A null header-filter list is read by the main overload as "no extra filters".
        return getDataServiceDataSet(queryDTO, preview, null);
    }

    /**
     * 数据服务的结果集；没有查询字段或没有可查的模型表时为 null
     */
    public static DataSet getDataServiceDataSet(DataServiceQueryDTO queryDTO, boolean preview, List<QFilter> headerFilters) {
        // An empty field list returns null before either branch runs, so callers must handle null
        // even for the index path.
        if (queryDTO.getFieldNumberList().isEmpty()) {
            return null;
        }
        DataSet dataSet;
        if ("1".equals(queryDTO.getDataSource())) {
            ReportQueryParam queryParam = new ReportQueryParam();
            // A missing mix-param map is replaced by an empty one, so buildFasIndex always
            // receives a map; fillDimensionSetting is what puts params, notIn and matchs into it.
            queryParam.setCustomParam(queryDTO.getMixParams() == null ? new LinkedHashMap<>() : queryDTO.getMixParams());
            FAFIndex fasIndex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
            Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(fasIndex, 20);
            // The calculation result is read back from the algo cache, using the id that commit
            // returned under "cacheId".
            dataSet = Algo.getCacheDataSet((String) commit.get("cacheId")).toDataSet(Algo.create(ALGO_KEY), false);
        } else {
            if (StringUtils.isBlank(queryDTO.getEntityNumber())) {
                return null;
            }
            // The service's own filter comes first and the header filters follow; all of them go
            // to the query as one array.
            List<QFilter> filters = new ArrayList<>();
            if (queryDTO.getqFilter() != null) {
                filters.add(queryDTO.getqFilter());
            }
            if (headerFilters != null) {
                filters.addAll(headerFilters);
            }
            boolean grouped = !queryDTO.getGroupAndAggregateFieldList().isEmpty();
            // When grouping, only the group and aggregate fields are read. The LinkedHashSet keeps
            // their order and drops repeats, so [org, amount] plus the entity id set {org.id}
            // selects "org,amount,org.id".
            Set<String> selectFields = new LinkedHashSet<>(grouped ? queryDTO.getGroupAndAggregateFieldList() : queryDTO.getFieldNumberList());
            // The entity id columns are always selected, because group() also uses them as group
            // keys.
            selectFields.addAll(queryDTO.getFieldEntityIdSet());
            dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, queryDTO.getEntityNumber(), String.join(",", selectFields),
                    filters.toArray(new QFilter[0]), null);
            if (grouped) {
                dataSet = group(dataSet, queryDTO);
            }
            if (queryDTO.getOrderBys() != null) {
                // orderBys is split on commas into separate sort expressions, so "org asc,amount
                // desc" gives two. Sorting runs after grouping, so it must name columns that
                // survive grouping.
                dataSet = dataSet.orderBy(queryDTO.getOrderBys().split(","));
            }
        }
        // Preview keeps only the first PREVIEW_ROWS rows, whichever branch built the data set.
        return preview ? dataSet.limit(0, PREVIEW_ROWS) : dataSet;
    }

    /**
     * 按分组字段（及其所属实体的主键列）分组，聚合字段按聚合方式（sum、max、min、count）计算
     */
    private static DataSet group(DataSet dataSet, DataServiceQueryDTO queryDTO) {
        Set<String> groupFields = new LinkedHashSet<>(queryDTO.getGroupByFieldList());
        // The group keys are the same entity id columns that were added to the select list, so
        // every selected non-aggregate column is a key.
        groupFields.addAll(queryDTO.getFieldEntityIdSet());
        GroupbyDataSet groupBy = dataSet.groupBy(groupFields.toArray(new String[0]));
        for (Map.Entry<String, String> aggregate : queryDTO.getAggregateMap().entrySet()) {
            String field = aggregate.getKey();
            if ("max".equals(aggregate.getValue())) {
                groupBy.max(field);
            } else if ("min".equals(aggregate.getValue())) {
                groupBy.min(field);
            } else if ("count".equals(aggregate.getValue())) {
                groupBy.count(field);
            } else {
                groupBy.sum(field);
            }
        }
        // finish must come after every aggregate is registered; it builds the grouped result.
        return groupBy.finish();
    }

    /**
     * 把指标来源数据服务的过滤行写成指标计算参数：params（维度主键 -> 取值，空数组为不限）、notIn、matchs
     * （日期区间与匹配变量）；serialize 时三者以 Base64 文本写入。指标的组织、期间维度是必填维度，
     * 没有过滤行时返回提示；匹配变量没有取值时同样返回提示。成功返回 null。
     */
    public static String fillDimensionSetting(Map<String, Object> customParams, DynamicObject dataService, Long fasIndexId,
            boolean serialize) {
        Map<Long, Object[]> params = new LinkedHashMap<>();
        Map<Long, Object[]> notIn = new LinkedHashMap<>();
        List<Map<String, Object>> matchs = new ArrayList<>(2);
        // Rows are read in order. A later row for the same dimension overwrites the earlier entry
        // in params.
        for (DynamicObject row : dataService.getDynamicObjectCollection("entry_filter")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            Long dimensionId = dimension.getLong("id");
            String compareType = row.getString("comparetype");
            String valueIds = row.getString("valueids_tag");
            if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
                // For IN, the dimension maps to the listed ids.
                params.put(dimensionId, splitIds(valueIds));
            } else if (FAFParamsCompareEnum.COMPARE_NOT_IN_2.eq(compareType)) {
                // For NOT IN, params gets an empty array, meaning no limit. The excluded ids go to
                // notIn, and the dimension still counts as set for the required-dimension check.
                params.put(dimensionId, new Object[0]);
                notIn.put(dimensionId, splitIds(valueIds));
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)
                    || FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
                if (StringUtils.isBlank(valueIds)) {
                    // A blank value returns the message at once. The maps built so far are
                    // dropped, and customParams is left untouched.
                    return String.format(ResManager.loadKDString("维度“%s”的取值不能为空。", "DataServiceQueryHelper_0",
                            "macc-iba-formplugin"), dimension.getString("name"));
                }
                params.put(dimensionId, new Object[0]);
                Map<String, Object> match = new LinkedHashMap<>(3);
                match.put("dimensionid", dimensionId);
                match.put("comparetype", compareType);
                // The raw value text is stored whole as a one-element array and is not split.
                match.put("variable", new Object[]{valueIds});
                matchs.add(match);
            }
        }
        FAFIndex root = FAFIndexDynamicObject.create(fasIndexId).getRoot();
        for (DynamicObject necessity : new DynamicObject[]{root.getDimensionOrg(), root.getDimensionPeriod()}) {
            // A null org or period dimension is skipped. A required dimension passes if any filter
            // row put its id into params, even with an empty array.
            if (necessity != null && !params.containsKey(necessity.getLong("id"))) {
                return String.format(ResManager.loadKDString("维度“%s”为必填维度，请在“过滤”页签设置其取值。", "DataServiceQueryHelper_1",
                        "macc-iba-formplugin"), necessity.getString("name"));
            }
        }
        // customParams is written only after every check passes, so a returned message leaves it
        // unchanged.
        customParams.put("params", serialize ? SerializationUtils.serializeToBase64(params) : params);
        customParams.put("notIn", serialize ? SerializationUtils.serializeToBase64(notIn) : notIn);
        customParams.put("matchs", serialize ? SerializationUtils.serializeToBase64(matchs) : matchs);
        return null;
    }

    /**
     * For example, "101, ,102 " gives ["101","102"]. Blank entries are skipped, the ids stay
     * strings, and blank input gives an empty array.
     */
    private static Object[] splitIds(String valueIds) {
        if (StringUtils.isBlank(valueIds)) {
            return new Object[0];
        }
        List<Object> ids = new ArrayList<>();
        for (String id : valueIds.split(",")) {
            if (StringUtils.isNotBlank(id)) {
                ids.add(id.trim());
            }
        }
        return ids.toArray();
    }
}

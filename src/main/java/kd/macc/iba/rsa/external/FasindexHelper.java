/*
 * How the risk module uses financial indexes (iba_fasindex): the dimensions of an index's analysis
 * model (all of them, or only the necessary organisation and period), whether the index is enabled
 * and visible to an organisation, and its trial-calculated values grouped by its other dimensions.
 * The risk item form, the risk check and the risk calculation task call it.
 */
package kd.macc.iba.rsa.external;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;

/**
 * 风险模块使用指标（iba_fasindex）的入口：指标的维度取自其分析模型（model）的维度分录 dimension_entry，
 * 必录维度为 necessity_dim "0"（组织）与 "1"（期间）的行；指标按基础资料管控对组织可见时才可用；
 * 指标值经指标试算得到。
 */
public class FasindexHelper {

    private static final String ENTITY_FASINDEX = "iba_fasindex";
    private static final String ENTITY_MODEL = "iba_analysismodel";
    /**
     * The fallback value column is this prefix plus the index number; for an index numbered "R01"
     * it is "_index_R01".
     */
    private static final String INDEX_FIELD_PREFIX = "_index_";

    private FasindexHelper() {
    }

    /**
     * 指标对组织可用时，其分析模型的必录维度（组织、期间）id
     */
    public static List<Long> getNecessityDimensionFromFasindex(Long fasindexId, long orgId) {
        // Gives an empty list when the index is null, disabled or not visible to the organisation.
        return getModelDimensions(fasindexId, orgId, true);
    }

    /**
     * 指标对组织可用时，其分析模型的全部维度id
     */
    public static List<Long> getDimensionFromFasindex(Long fasindexId, long orgId) {
        // Same as the necessary-dimension call but keeps every dimension entry of the model, with
        // the same empty result for an unavailable index.
        return getModelDimensions(fasindexId, orgId, false);
    }

    /**
     * 指标是否对组织可用（启用且按基础资料管控对该组织可见）
     */
    public static boolean isIndexAvailable(Object fasindexId, Long orgId) {
        // A null id or organisation gives false without querying.
        if (fasindexId == null || orgId == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", fasindexId);
        filter.and(new QFilter("enable", "=", "1"));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_FASINDEX, orgId);
        // When base data control returns no filter, only the id and the enabled flag are checked.
        if (baseDataFilter != null) {
            filter.and(baseDataFilter);
        }
        return QueryServiceHelper.exists(ENTITY_FASINDEX, new QFilter[]{filter});
    }

    /**
     * 试算指标值。结果按其他维度的取值分行：键为其他维度（编号 -> 值）的 JSON，没有其他维度时为 "{}"；
     * 值取比较类型对应的列，没有该列时取 "_index_" 加指标编号的列。
     *
     * @param fasIndex 指标
     * @param comparisonType 比较类型编码（FAFComparisonEnum）
     * @param dimFilters 维度id -> 成员值
     * @param otherDimensions 要区分的其他维度（iba_dimension），未限定取值的按全部成员分组
     * @return 其他维度取值 -> 指标值，值为空的行不返回
     */
    public static Map<String, BigDecimal> queryIndexValue(DynamicObject fasIndex, String comparisonType,
            Map<Long, Object[]> dimFilters, List<DynamicObject> otherDimensions) {
        Map<String, BigDecimal> valueMap = new LinkedHashMap<>(4);
        // 其他维度不限取值，作为分组维度参与计算
        Map<Long, Object[]> groupFilters = new LinkedHashMap<>(dimFilters);
        for (DynamicObject dimension : otherDimensions) {
            groupFilters.putIfAbsent(dimension.getLong("id"), new Object[0]);
        }
        QueryFasIndexParam param = new QueryFasIndexParam((Long) fasIndex.getPkValue(), comparisonType, groupFilters);
        // try-with-resources closes the data set on every path, including the early return when no
        // value column exists.
        try (DataSet dataSet = FasIndexHelper.queryFasIndexData(param)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            String valueField = getValueField(rowMeta, fasIndex.getString("number"), comparisonType);
            // If neither the comparison column nor the "_index_" column exists, the result is an
            // empty map.
            if (valueField == null) {
                return valueMap;
            }
            List<String> otherFields = new ArrayList<>(otherDimensions.size());
            for (DynamicObject dimension : otherDimensions) {
                // Other dimensions that aren't columns of the result are left out of the key, so
                // rows that differ only in them end up under the same key.
                if (rowMeta.getField(dimension.getString("number"), false) != null) {
                    otherFields.add(dimension.getString("number"));
                }
            }
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object value = row.get(valueField);
                // Null or empty values are skipped so that the BigDecimal conversion below only
                // sees text; a non-numeric text still throws NumberFormatException.
                if (value == null || value.toString().isEmpty()) {
                    continue;
                }
                Map<String, Object> otherValue = new LinkedHashMap<>(otherFields.size());
                for (String otherField : otherFields) {
                    otherValue.put(otherField, row.get(otherField));
                }
                // The key lists the other dimensions in their given order, for example
                // {"dept":1001}; with none the key is "{}", and a later row with the same key
                // overwrites the earlier value.
                valueMap.put(JSON.toJSONString(otherValue), new BigDecimal(value.toString()));
            }
        }
        return valueMap;
    }

    private static String getValueField(RowMeta rowMeta, String indexNumber, String comparisonType) {
        FAFComparisonEnum comparison = FAFComparisonEnum.getEnum(comparisonType);
        // The column of the comparison type wins; an unknown code, or a column the data set lacks,
        // falls back to the "_index_" column.
        if (comparison != null && rowMeta.getField(comparison.getFieldName(), false) != null) {
            return comparison.getFieldName();
        }
        String indexField = INDEX_FIELD_PREFIX + indexNumber;
        return rowMeta.getField(indexField, false) != null ? indexField : null;
    }

    private static List<Long> getModelDimensions(Long fasindexId, long orgId, boolean onlyNecessity) {
        List<Long> dimensionIds = new ArrayList<>(8);
        // Availability is checked first, so a disabled or hidden index never has its model loaded.
        if (fasindexId == null || !isIndexAvailable(fasindexId, orgId)) {
            return dimensionIds;
        }
        DynamicObject fasIndex = BusinessDataServiceHelper.loadSingleFromCache(fasindexId, ENTITY_FASINDEX);
        DynamicObject model = fasIndex == null ? null : fasIndex.getDynamicObject("model");
        if (model == null) {
            return dimensionIds;
        }
        // The model is loaded again by its id so that its dimension_entry collection can be read
        // from the full record.
        model = BusinessDataServiceHelper.loadSingleFromCache(model.getPkValue(), ENTITY_MODEL);
        for (DynamicObject dimEntry : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = dimEntry.getDynamicObject("dimension");
            // Entries with no dimension are skipped.
            if (dimension == null) {
                continue;
            }
            String necessity = dimEntry.getString("necessity_dim");
            // With onlyNecessity false every entry is kept; with true only rows marked "0" or "1"
            // are kept, and ids follow the entry order.
            if (!onlyNecessity || "0".equals(necessity) || "1".equals(necessity)) {
                dimensionIds.add(dimension.getLong("id"));
            }
        }
        return dimensionIds;
    }
}

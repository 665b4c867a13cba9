/*
 * Business helpers around indexes: building the index to calculate from a report's query
 * parameters, collecting the dimensions of indexes, filtering a dimension's members, and rewriting
 * an imported condition so that it keeps only the fields of the source model. The index forms, the
 * data services and the diagnosis compose services use it.
 */
package kd.macc.iba.faf.fas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

/**
 * 指标的业务辅助：由报表查询参数构建待计算的指标，取指标的维度，维度成员的过滤，引入时的条件改写
 */
public class FAFIndexBusinessHelper {

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private FAFIndexBusinessHelper() {
    }

    /**
     * 由查询参数构建待计算的指标
     * <p>
     * 自定义参数：pkValue 指标主键，comparisontype 值类型编码（逗号分隔），params 维度主键到取值数组
     * （值为空数组表示不限），notIn 排除的取值，matchs 匹配变量与日期区间，includeProcess 是否包含计算过程
     * （"true"），indexRollUp 是否卷算（"true"）与 indexAnalysisScene 指标口径；params、notIn、matchs
     * 也可以是序列化后的 Base64 文本。查询的自定义过滤条件一并作用于指标的取数。
     * </p>
     */
    public static FAFIndex buildFasIndex(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        IndexCalcParam calcParam = new IndexCalcParam();
        // params may be a Map or its Base64-serialized form. Keys that FAFIndex.toLong cannot
        // convert are dropped.
        calcParam.setParams(toLongKeyMap(decode(customParam.get("params"))));
        calcParam.setComparisonType((String) customParam.get("comparisontype"));

        // The index is calculated from params and the comparison type first. notIn, matchs, the
        // process and roll-up flags and the custom filters are then set on the returned index.
        FAFIndex fasIndex = FAFIndexDynamicObject.create(customParam.get("pkValue"))
                .calculateMix(calcParam, calcParam.getComparisonType());
        fasIndex.setNotIn(toLongKeyMap(decode(customParam.get("notIn"))));
        Object matchs = decode(customParam.get("matchs"));
        // matchs is applied only when it decodes to a List. Elements that are not maps are
        // skipped, and each map's keys are turned into strings.
        if (matchs instanceof List) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object match : (List<?>) matchs) {
                if (match instanceof Map) {
                    list.add(toStringKeyMap((Map<?, ?>) match));
                }
            }
            fasIndex.setMatchs(list);
        }
        // String.valueOf lets a Boolean true and the text "true" both count. A missing value
        // becomes "null" and counts as false.
        fasIndex.setIncludeProcess("true".equals(String.valueOf(customParam.get("includeProcess"))));
        // The roll-up scene is read only when indexRollUp is "true". Its number is used when it is
        // a DynamicObject, and otherwise its string form.
        if ("true".equals(String.valueOf(customParam.get("indexRollUp")))) {
            Object scene = customParam.get("indexAnalysisScene");
            fasIndex.setRollUpScene(scene instanceof DynamicObject ? ((DynamicObject) scene).getString("number")
                    : (scene == null ? null : String.valueOf(scene)));
        }
        if (queryParam.getCustomFilter() != null) {
            // The query's filter list is copied, so the index does not share it with the query
            // parameter.
            fasIndex.setCustomFilters(new ArrayList<>(queryParam.getCustomFilter()));
        }
        return fasIndex;
    }

    /**
     * 各指标的全部维度（去重，按出现顺序）；参数为 FAFIndex 或指标主键
     */
    public static List<DynamicObject> loadAllDimensions(Object[] indexes) {
        Map<Object, DynamicObject> dimensions = new LinkedHashMap<>();
        if (indexes == null) {
            return new ArrayList<>();
        }
        for (Object index : indexes) {
            if (index == null) {
                continue;
            }
            // An element that is not a FAFIndex is treated as an index primary key and loaded as
            // the root index.
            FAFIndex fafIndex = index instanceof FAFIndex ? (FAFIndex) index : FAFIndexDynamicObject.create(index).getRoot();
            for (DynamicObject dimension : fafIndex.getDimensions()) {
                // Keys are String.valueOf of the primary key, so a Long and a String key for the
                // same dimension merge. The first index that lists a dimension decides which
                // object is kept.
                dimensions.putIfAbsent(String.valueOf(dimension.getPkValue()), dimension);
            }
        }
        return new ArrayList<>(dimensions.values());
    }

    /**
     * 指标的全部维度主键（可修改的列表）
     */
    public static List<Object> loadAllDimensionIds(Object fasIndexId) {
        List<Object> ids = new ArrayList<>();
        // A new ArrayList is built on each call, so callers may change it freely.
        for (DynamicObject dimension : loadAllDimensions(new Object[]{fasIndexId})) {
            ids.add(dimension.getPkValue());
        }
        return ids;
    }

    /**
     * 维度成员的过滤条件：辅助资料按分组，基础资料按分组字段，期间排除调整期；没有限制时为 null
     */
    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        if (dimension == null) {
            return null;
        }
        return Dimension.create(dimension).getOriginQFilter(true);
    }

    /**
     * 把引入的维度条件改写为适用于来源模型的条件：只保留字段属于模型维度、度量的条件行；
     * 去掉了条件行时，表达式随之清除，由条件编辑重新生成。空条件返回空串。
     */
    public static String processFilterCondition(IndexSourceModel sourceModel, String conditionJson) {
        // A blank condition and the literal text "null" both give "".
        if (StringUtils.isBlank(conditionJson) || "null".equals(conditionJson.trim())) {
            return "";
        }
        JSONObject formula = JSON.parseObject(conditionJson);
        JSONObject condition = formula.getJSONObject("filterCondition");
        // Without a filterCondition or a source model, the condition is returned unchanged apart
        // from being re-serialized.
        if (condition == null || sourceModel == null) {
            return formula.toJSONString();
        }
        JSONArray rows = condition.getJSONArray("filterRow");
        if (rows == null || rows.isEmpty()) {
            return formula.toJSONString();
        }
        Set<String> fields = new LinkedHashSet<>();
        for (Dimension dimension : sourceModel.getDimensions()) {
            fields.add(dimension.getNumber());
        }
        for (Measure measure : sourceModel.getMeasures()) {
            fields.add(measure.getNumber());
        }
        JSONArray kept = new JSONArray();
        for (Object row : rows) {
            String fieldName = row instanceof JSONObject ? ((JSONObject) row).getString("fieldName") : null;
            // Only the part before the first dot is compared, so "dept.number" is kept when "dept"
            // is a dimension or measure number of the model. A row without fieldName is compared
            // as "" and is dropped unless some dimension or measure number is "".
            String field = fieldName == null ? "" : fieldName.split("\\.", 2)[0];
            if (fields.contains(field)) {
                kept.add(row);
            }
        }
        // The expression texts describe the old rows, so they are dropped only when a row was
        // removed. With three rows and one foreign field, two rows stay and "expression" and
        // "exprTran" are cleared.
        if (kept.size() != rows.size()) {
            condition.put("filterRow", kept);
            formula.remove("expression");
            formula.remove("exprTran");
        }
        return formula.toJSONString();
    }

    private static Object decode(Object value) {
        // Strings are treated as Base64-serialized objects. A blank string becomes null, which
        // toLongKeyMap turns into an empty map.
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(text);
        }
        return value;
    }

    private static Map<Long, Object[]> toLongKeyMap(Object value) {
        Map<Long, Object[]> map = new LinkedHashMap<>();
        if (!(value instanceof Map)) {
            return map;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Long key = FAFIndex.toLong(entry.getKey());
            if (key == null) {
                continue;
            }
            Object values = entry.getValue();
            // Every value becomes an array. An array is kept as is, a Collection is converted, a
            // single value is wrapped, and null becomes an empty array, which per buildFasIndex's
            // contract means no restriction.
            if (values instanceof Object[]) {
                map.put(key, (Object[]) values);
            } else if (values instanceof Collection) {
                map.put(key, ((Collection<?>) values).toArray());
            } else {
                map.put(key, values == null ? new Object[0] : new Object[]{values});
            }
        }
        return map;
    }

    private static Map<String, Object> toStringKeyMap(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // String.valueOf turns a null key into the key "null".
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }
}

/*
 * Turns the other-dimension values stored on a risk event (otherdimensionvalue_tag: a JSON object
 * of dimension number -> member value, the member's id for base data and assistant data
 * dimensions, the raw value otherwise) into what a user reads: the member's name (with its number
 * when asked), one "dimension：member" part per dimension joined by "；" for a list, or one
 * column per dimension for the edit form. Dimensions and members are looked up once per call.
 */
package kd.macc.iba.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.entity.DimensionColumn;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.model.anasystem.Dimension;

public class DimensionValueHelper {

    private static final Log logger = LogFactory.getLog(DimensionValueHelper.class);

    /** 动态维度列的标识前缀 */
    public static final String COLUMN_KEY_PREFIX = "dim_";
    /**
     * Full-width separators: parts are joined as "dimension：member" and then by "；".
     */
    private static final String SEPARATOR = "；";
    private static final String COLON = "：";

    private DimensionValueHelper() {
    }

    /**
     * 批量转换：键 -> 维度值 JSON 转为 键 -> “维度：成员；维度：成员”
     *
     * @param valueMap 键 -> 维度值 JSON
     * @param showNumber 成员是否带编码
     * @return 键 -> 显示文本；没有可转换的值时为空 Map
     */
    public static Map<Object, String> processInList(Map<?, String> valueMap, boolean showNumber) {
        Map<Object, String> result = new LinkedHashMap<>();
        if (valueMap == null || valueMap.isEmpty()) {
            return result;
        }
        // Every entry is parsed before any lookup, so a single MemberResolver loads the dimensions
        // and members for all entries together rather than once per entry.
        Map<Object, JSONObject> parsed = new LinkedHashMap<>();
        for (Map.Entry<?, String> entry : valueMap.entrySet()) {
            parsed.put(entry.getKey(), parse(entry.getValue()));
        }
        MemberResolver resolver = new MemberResolver(parsed.values());
        for (Map.Entry<Object, JSONObject> entry : parsed.entrySet()) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, Object> value : entry.getValue().entrySet()) {
                if (text.length() > 0) {
                    text.append(SEPARATOR);
                }
                // For example, with showNumber true, {"D01":"123"} becomes "Company：HO Head
                // Office" when D01 is a base data dimension named Company and member 123 has
                // number HO and name Head Office. If the dimension is not found, its number is
                // shown instead; if the member is not found, the raw value is shown.
                text.append(resolver.dimensionName(value.getKey())).append(COLON)
                        .append(resolver.memberText(value.getKey(), value.getValue(), showNumber));
            }
            // A key whose JSON is blank or invalid still gets an entry, with empty text.
            result.put(entry.getKey(), text.toString());
        }
        return result;
    }

    /**
     * 转换为编辑界面的维度列，每个维度一列
     *
     * @param dimensionValue 维度值 JSON
     * @param showNumber 成员是否带编码
     */
    public static List<DimensionColumn> processInEdit(String dimensionValue, boolean showNumber) {
        // parse returns an empty object rather than null, so size and isEmpty are safe here.
        JSONObject values = parse(dimensionValue);
        List<DimensionColumn> columns = new ArrayList<>(values.size());
        if (values.isEmpty()) {
            return columns;
        }
        MemberResolver resolver = new MemberResolver(Collections.singletonList(values));
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // The column key is the prefix plus the dimension number; for example, D01 becomes
            // "dim_D01".
            columns.add(new DimensionColumn(COLUMN_KEY_PREFIX + value.getKey(), resolver.dimensionName(value.getKey()),
                    resolver.memberText(value.getKey(), value.getValue(), showNumber)));
        }
        return columns;
    }

    /**
     * Blank text, unparsable text and a JSON null all yield an empty object. A parse failure is
     * only logged, so a bad value shows as nothing instead of failing the whole list.
     */
    private static JSONObject parse(String dimensionValue) {
        if (StringUtils.isBlank(dimensionValue)) {
            return new JSONObject(new LinkedHashMap<>());
        }
        try {
            JSONObject json = JSON.parseObject(dimensionValue);
            return json == null ? new JSONObject(new LinkedHashMap<>()) : json;
        } catch (Exception ex) {
            logger.info("dimension value is not JSON: {}", dimensionValue);
            return new JSONObject(new LinkedHashMap<>());
        }
    }

    /**
     * 一次加载所有用到的维度及其成员
     */
    private static final class MemberResolver {

        private final Map<String, Dimension> dimensions = new HashMap<>();
        /** 维度编码 -> 成员主键（文本）-> 成员 */
        private final Map<String, Map<String, DynamicObject>> members = new HashMap<>();

        MemberResolver(Iterable<JSONObject> valueObjects) {
            // Null values are skipped, so they trigger no lookup. The sets remove duplicates
            // across all entries, so a member that appears in many rows is queried once.
            Map<String, Set<Object>> memberIds = new HashMap<>();
            for (JSONObject values : valueObjects) {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    if (entry.getValue() != null) {
                        memberIds.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).add(entry.getValue());
                    }
                }
            }
            if (memberIds.isEmpty()) {
                return;
            }
            Map<Object, DynamicObject> dimensionDys = BusinessDataServiceHelper.loadFromCache(Dimension.ENTITY,
                    new QFilter[]{new QFilter("number", "in", memberIds.keySet())});
            for (DynamicObject dimensionDy : dimensionDys.values()) {
                // putIfAbsent keeps the first record loaded when two dimension records share a
                // number.
                dimensions.putIfAbsent(dimensionDy.getString("number"), new Dimension(dimensionDy));
            }
            for (Map.Entry<String, Set<Object>> entry : memberIds.entrySet()) {
                Dimension dimension = dimensions.get(entry.getKey());
                // Members are loaded only for dimensions whose type is a database type and that
                // name a source entity. Values of every other dimension are shown as stored.
                if (dimension == null || !isMemberDimension(dimension) || StringUtils.isBlank(dimension.getSrcEntityNum())) {
                    continue;
                }
                List<Object> ids = new ArrayList<>();
                for (Object id : entry.getValue()) {
                    // Digit strings become Long for the id query; for example, "123" becomes 123L
                    // and "-5" becomes -5L. Any other string, and any value that is already a
                    // number, passes through unchanged.
                    ids.add(toPk(id));
                }
                Map<String, DynamicObject> byId = new HashMap<>();
                for (DynamicObject member : BusinessDataServiceHelper.loadFromCache(dimension.getSrcEntityNum(),
                        new QFilter[]{new QFilter("id", "in", ids)}).values()) {
                    // Keys are the string form of the primary key, and memberText looks up by
                    // String.valueOf as well. A value stored as 123 or as "123" therefore finds
                    // the same member.
                    byId.put(String.valueOf(member.getPkValue()), member);
                }
                members.put(entry.getKey(), byId);
            }
        }

        private static boolean isMemberDimension(Dimension dimension) {
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getDimensionDy().getString("dimensiontype"));
            return type != null && type.isDataBaseType();
        }

        private static Object toPk(Object id) {
            if (id instanceof String && ((String) id).matches("-?\\d+")) {
                return Long.valueOf((String) id);
            }
            return id;
        }

        String dimensionName(String number) {
            Dimension dimension = dimensions.get(number);
            return dimension == null ? number : dimension.getName();
        }

        String memberText(String number, Object value, boolean showNumber) {
            if (value == null) {
                return "";
            }
            Map<String, DynamicObject> byId = members.get(number);
            DynamicObject member = byId == null ? null : byId.get(String.valueOf(value));
            if (member == null) {
                return String.valueOf(value);
            }
            String name = member.getString("name");
            return showNumber ? member.getString("number") + " " + name : name;
        }
    }
}

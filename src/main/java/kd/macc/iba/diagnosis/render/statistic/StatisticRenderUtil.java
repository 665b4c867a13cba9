/*
 * Helpers for rendering display-library statistics: building the dimension filters and their
 * options from the index data rows, and formatting numbers with thousands separators.
 * AnalysisSceneHelper and DiagramsDimEventProcessor use them.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.macc.iba.diagnosis.enums.IndexExcelEnum;

/**
 * 展示库统计渲染工具：构建维度筛选、数值格式化
 */
public class StatisticRenderUtil {

    /**
     * 图形中由指标数据计算出的扩展列的键前缀，如 "expand!@#.value"
     */
    public static final String prefixExpand = "expand!@#.";

    private StatisticRenderUtil() {
    }

    /**
     * 按分析维度从指标数据行中收集可选值，构建筛选：
     * {type, param: {dimId, dimNumber, dimName, dimensionType}, options: [{value, label}], selectedValues: []}。
     * 维度信息与取值来自各行的 allDimension（dimensionNumber、dimensionName、dimensionId、dimensionType、value、label）。
     *
     * @param indexDatas          指标数据行
     * @param statisticsDimension 分析维度编码
     */
    public static JSONArray buildFilters(List<Map<String, Object>> indexDatas, JSONArray statisticsDimension) {
        JSONArray filters = new JSONArray();
        // Without analysis dimensions there are no filters.
        if (statisticsDimension == null) {
            return filters;
        }
        // Filters follow the order of statisticsDimension, and each one scans the allDimension
        // entries of every row for its code.
        for (int i = 0; i < statisticsDimension.size(); i++) {
            String dimNumber = statisticsDimension.getString(i);
            JSONObject param = null;
            Map<String, String> options = new LinkedHashMap<>(16);
            for (Map<String, Object> row : indexDatas) {
                Object all = row.get(IndexExcelEnum.allDimension.getCode());
                if (!(all instanceof JSONArray)) {
                    continue;
                }
                JSONArray allDimension = (JSONArray) all;
                for (int j = 0; j < allDimension.size(); j++) {
                    JSONObject dimension = allDimension.getJSONObject(j);
                    if (!dimNumber.equals(dimension.getString("dimensionNumber"))) {
                        continue;
                    }
                    // Dimension details come from the first matching entry; dimId falls back to
                    // the code when that entry has no id.
                    if (param == null) {
                        param = new JSONObject();
                        String dimId = dimension.getString("dimensionId");
                        param.put("dimId", dimId == null ? dimNumber : dimId);
                        param.put("dimNumber", dimNumber);
                        param.put("dimName", dimension.getString("dimensionName"));
                        param.put("dimensionType", dimension.getString("dimensionType"));
                    }
                    String value = dimension.getString("value");
                    // Options are unique by value, in first-seen order. The first label for a
                    // value wins, with the value itself used when there is no label, and entries
                    // without a value add no option.
                    if (value != null && !options.containsKey(value)) {
                        String label = dimension.getString("label");
                        options.put(value, label == null ? value : label);
                    }
                }
            }
            // A dimension found in no row is left out instead of being shown with no options.
            if (param == null) {
                continue;
            }
            JSONArray optionArray = new JSONArray();
            for (Map.Entry<String, String> option : options.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("value", option.getKey());
                item.put("label", option.getValue());
                optionArray.add(item);
            }
            JSONObject filter = new JSONObject();
            filter.put("type", "statistic_dim");
            filter.put("param", param);
            filter.put("options", optionArray);
            // Every filter starts with nothing selected.
            filter.put("selectedValues", new JSONArray());
            filters.add(filter);
        }
        return filters;
    }

    /**
     * 千分位格式化，保留 scale 位小数；空值为空串，百分号保留，非数字原样返回
     */
    public static String formatValueWithThousands(String value, int scale) {
        // Blank input, or the literal text null, formats as an empty string.
        if (value == null || value.trim().isEmpty() || "null".equals(value.trim())) {
            return "";
        }
        String text = value.trim();
        // A trailing percent sign is removed for parsing and added back afterwards; for example,
        // 12.345% becomes 12.35%.
        boolean percent = text.endsWith("%");
        if (percent) {
            text = text.substring(0, text.length() - 1);
        }
        // toDecimal also strips commas, so already formatted input such as 1,234.5 is reformatted
        // to 1,234.50.
        BigDecimal number = toDecimal(text);
        if (number == null) {
            // Text that is not a number is returned unchanged and untrimmed.
            return value;
        }
        // The pattern gets scale zeros after the point, e.g. #,##0.00 for 2, and no decimal part
        // for 0.
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        // Rounding HALF_UP to scale before formatting leaves DecimalFormat nothing to round, so
        // its own HALF_EVEN mode never applies. For example, 1234567.895 becomes 1,234,567.90.
        String formatted = new DecimalFormat(pattern.toString()).format(number.setScale(scale, RoundingMode.HALF_UP));
        return percent ? formatted + "%" : formatted;
    }

    /**
     * 数值文本转为数字，去掉千分位与百分号；不是数字时为 null
     */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        // Every comma and percent sign is removed, not only thousands separators and a trailing
        // sign; for example, 12,345.6% parses as 12345.6.
        String text = String.valueOf(value).replace(",", "").replace("%", "").trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

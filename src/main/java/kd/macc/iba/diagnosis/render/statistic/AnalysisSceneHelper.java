/*
 * Renders the index data rows of a DiagramPrepareDTO as a table, line, bar or pie chart card for
 * the diagnosis display library, adding plan-versus-actual or share columns as the analysis type
 * asks. The diagram event processors call it and send the cards to the page.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.iba.diagnosis.dto.DiagramPrepareDTO;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;

/**
 * 分析场景图形渲染：把 DiagramPrepareDTO 的指标数据行画成表格、折线图、柱状图或饼图卡片，放入 cardMap
 * （键为指标 id），表头信息放入 headMap。卡片为 {id, indexId, title, type, analysisType, chart}。
 * 数据行的字段：orgnazition、period、otherDimension（维度编码 -> 值）、allDimension、value、
 * budgetTargetValue、indexBudgetExcuteRate。
 */
public class AnalysisSceneHelper {

    /**
     * Computed columns carry the prefixExpand prefix so their keys cannot collide with dimension
     * codes that also become table columns.
     */
    private static final String VALUE_KEY = StatisticRenderUtil.prefixExpand + "value";
    private static final String BUDGET_KEY = StatisticRenderUtil.prefixExpand + IndexExcelEnum.budgetTargetValue.getCode();
    private static final String RATE_KEY = StatisticRenderUtil.prefixExpand + IndexExcelEnum.indexBudgetExcuteRate.getCode();
    private static final String SHARE_KEY = StatisticRenderUtil.prefixExpand + "rate";
    /**
     * Every value, budget, rate and share is shown with two decimals.
     */
    private static final int SCALE = 2;

    private AnalysisSceneHelper() {
    }

    /**
     * 表格：列为组织、期间、其他维度、指标值（预实分析另有预算目标值与达成率，构成分析另有占比）
     */
    public static String tableChartHandler(DiagramPrepareDTO dto) {
        // A null data list becomes an empty one, so a table with only its header columns still
        // ends up in a card.
        List<Map<String, Object>> rows = rows(dto);
        String analysisType = analysisType(dto);
        JSONArray columns = new JSONArray();
        Map<String, String> dimensionNames = dimensionNames(rows);
        // The organization and period columns appear only when at least one row has a value for
        // them.
        boolean hasOrg = rows.stream().anyMatch(r -> r.get(IndexExcelEnum.orgnazition.getCode()) != null);
        boolean hasPeriod = rows.stream().anyMatch(r -> r.get(IndexExcelEnum.period.getCode()) != null);
        if (hasOrg) {
            columns.add(column(IndexExcelEnum.orgnazition.getCode(), IndexExcelEnum.orgnazition.getName()));
        }
        if (hasPeriod) {
            columns.add(column(IndexExcelEnum.period.getCode(), IndexExcelEnum.period.getName()));
        }
        // The other-dimension columns are the union of keys over all rows, in first-seen order.
        // Each is titled with its dimension name from allDimension, or with the code itself when
        // no name is found, and rows lacking a key get null in that column.
        Set<String> otherKeys = otherDimensionKeys(rows);
        for (String key : otherKeys) {
            columns.add(column(key, dimensionNames.getOrDefault(key, key)));
        }
        columns.add(column(VALUE_KEY, dto.getAskIndexName()));
        // analysisType may be null; then neither set of extra columns is added.
        boolean prePost = AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType);
        boolean composition = AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType);
        if (prePost) {
            columns.add(column(BUDGET_KEY, ResManager.loadKDString("预算目标值", "AnalysisSceneHelper_0", "macc-iba-business")));
            columns.add(column(RATE_KEY, ResManager.loadKDString("达成率", "AnalysisSceneHelper_1", "macc-iba-business")));
        }
        // The composition total sums every numeric value, negatives included. It is computed
        // before the loop so each share divides by the same sum.
        BigDecimal total = composition ? total(rows) : null;
        if (composition) {
            columns.add(column(SHARE_KEY, ResManager.loadKDString("占比", "AnalysisSceneHelper_2", "macc-iba-business")));
        }
        JSONArray data = new JSONArray();
        for (Map<String, Object> row : rows) {
            JSONObject item = new JSONObject(true);
            if (hasOrg) {
                item.put(IndexExcelEnum.orgnazition.getCode(), row.get(IndexExcelEnum.orgnazition.getCode()));
            }
            if (hasPeriod) {
                item.put(IndexExcelEnum.period.getCode(), row.get(IndexExcelEnum.period.getCode()));
            }
            JSONObject other = otherDimension(row);
            for (String key : otherKeys) {
                item.put(key, other.get(key));
            }
            // Values go through str and the thousands formatter, so a missing value shows as an
            // empty cell and a non-numeric one shows as it is.
            item.put(VALUE_KEY, StatisticRenderUtil.formatValueWithThousands(str(row.get("value")), SCALE));
            if (prePost) {
                item.put(BUDGET_KEY, StatisticRenderUtil.formatValueWithThousands(
                        str(row.get(IndexExcelEnum.budgetTargetValue.getCode())), SCALE));
                item.put(RATE_KEY, StatisticRenderUtil.formatValueWithThousands(
                        str(row.get(IndexExcelEnum.indexBudgetExcuteRate.getCode())), SCALE));
            }
            if (composition) {
                item.put(SHARE_KEY, share(row.get("value"), total));
            }
            data.add(item);
        }
        JSONObject chart = new JSONObject(true);
        chart.put("columns", columns);
        chart.put("data", data);
        // The row count passed on is recorded in the head entry.
        return putCard(dto, "table", chart, rows.size());
    }

    /**
     * 折线图
     */
    public static String lineChartHandler(DiagramPrepareDTO dto) {
        return axisChart(dto, "line");
    }

    /**
     * 柱状图
     */
    public static String barChartHandler(DiagramPrepareDTO dto) {
        return axisChart(dto, "bar");
    }

    /**
     * 饼图：每行一个扇区，名称为行标签，值为指标值；没有数值或为负的行不画
     */
    public static String pieChartHandler(DiagramPrepareDTO dto) {
        List<Map<String, Object>> rows = rows(dto);
        // Labels are built for every row and looked up by row index, so they stay aligned with the
        // rows even when a row is skipped.
        List<String> labels = labels(dto, rows);
        // The pie total leaves out non-numeric and negative values, matching the rows skipped
        // below. For example, values 30, -5 and 70 give a total of 100 and two sectors, 30.00 at
        // 30.00% and 70.00 at 70.00%.
        BigDecimal total = rows.stream().map(r -> StatisticRenderUtil.toDecimal(r.get("value")))
                .filter(v -> v != null && v.signum() >= 0).reduce(BigDecimal.ZERO, BigDecimal::add);
        JSONArray data = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            BigDecimal value = StatisticRenderUtil.toDecimal(rows.get(i).get("value"));
            if (value == null || value.signum() < 0) {
                continue;
            }
            JSONObject item = new JSONObject(true);
            item.put("name", labels.get(i));
            item.put("value", value.setScale(SCALE, RoundingMode.HALF_UP));
            item.put("rate", share(value, total));
            data.add(item);
        }
        JSONObject series = new JSONObject(true);
        series.put("name", dto.getAskIndexName());
        series.put("data", data);
        JSONArray seriesArray = new JSONArray();
        seriesArray.add(series);
        JSONObject chart = new JSONObject(true);
        chart.put("series", seriesArray);
        // rowCount counts all rows, including those left out of the pie.
        return putCard(dto, "pie", chart, rows.size());
    }

    private static String axisChart(DiagramPrepareDTO dto, String type) {
        List<Map<String, Object>> rows = rows(dto);
        JSONArray xAxis = new JSONArray();
        // There is one x-axis label per row, in row order, matching the points of each series.
        xAxis.addAll(labels(dto, rows));
        JSONArray series = new JSONArray();
        series.add(series(dto.getAskIndexName(), rows, "value"));
        JSONArray legend = new JSONArray();
        legend.add(dto.getAskIndexName());
        // For plan-versus-actual analysis, the budget target becomes a second series and a second
        // legend entry on the same axis.
        if (AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType(dto))) {
            String budgetName = ResManager.loadKDString("预算目标值", "AnalysisSceneHelper_0", "macc-iba-business");
            series.add(series(budgetName, rows, IndexExcelEnum.budgetTargetValue.getCode()));
            legend.add(budgetName);
        }
        JSONObject chart = new JSONObject(true);
        chart.put("xAxis", xAxis);
        chart.put("legend", legend);
        chart.put("series", series);
        return putCard(dto, type, chart, rows.size());
    }

    private static JSONObject series(String name, List<Map<String, Object>> rows, String field) {
        JSONArray data = new JSONArray();
        for (Map<String, Object> row : rows) {
            BigDecimal value = StatisticRenderUtil.toDecimal(row.get(field));
            // A missing or non-numeric value stays null in its slot, so each series keeps one
            // entry per row and lines up with the x-axis.
            data.add(value == null ? null : value.setScale(SCALE, RoundingMode.HALF_UP));
        }
        JSONObject series = new JSONObject(true);
        series.put("name", name);
        series.put("data", data);
        return series;
    }

    private static String putCard(DiagramPrepareDTO dto, String type, JSONObject chart, int rowCount) {
        // Cards are keyed by index id, or by the display number when the DTO has no index id.
        String key = dto.getIndexId() == null ? dto.getNumber() : dto.getIndexId();
        JSONObject card = new JSONObject(true);
        card.put("id", dto.getNumber());
        card.put("indexId", dto.getIndexId());
        card.put("title", dto.getAskIndexName());
        card.put("type", type);
        card.put("analysisType", analysisType(dto));
        card.put("switch", dto.isSwitch());
        card.put("chart", chart);
        // Cards accumulate in a list per key, so several charts for one index sit together. The
        // head entry under the same key is replaced on each call, so the last one stays.
        dto.getCardMap().computeIfAbsent(key, k -> new JSONArray()).add(card);
        JSONObject head = new JSONObject(true);
        head.put("indexId", dto.getIndexId());
        head.put("indexName", dto.getAskIndexName());
        head.put("rowCount", rowCount);
        dto.getHeadMap().put(key, head);
        return key;
    }

    private static List<Map<String, Object>> rows(DiagramPrepareDTO dto) {
        return dto.getIndexDatas() == null ? new ArrayList<>(0) : dto.getIndexDatas();
    }

    /**
     * 当前指标的统计参数：statisticObj 中指标 id 对应的，没有时取第一个
     */
    private static JSONObject statistic(DiagramPrepareDTO dto) {
        JSONObject statisticObj = dto.getStatisticObj();
        if (statisticObj == null || statisticObj.isEmpty()) {
            return new JSONObject();
        }
        // This index's statistic parameters are looked up by index id. Failing that, the first
        // entry of statisticObj is used, and a non-object entry counts as empty.
        JSONObject statistic = dto.getIndexId() == null ? null : statisticObj.getJSONObject(dto.getIndexId());
        if (statistic == null) {
            Object first = statisticObj.values().iterator().next();
            statistic = first instanceof JSONObject ? (JSONObject) first : new JSONObject();
        }
        return statistic;
    }

    private static String analysisType(DiagramPrepareDTO dto) {
        return statistic(dto).getString("analysis_type");
    }

    /**
     * 行标签：有构成维度时为该维度的值，否则为各行之间不同的组织、期间、维度值的组合
     */
    private static List<String> labels(DiagramPrepareDTO dto, List<Map<String, Object>> rows) {
        // With a composition dimension, each label is that dimension's value. Otherwise a label is
        // built from the organization, the period and the other-dimension values.
        String composition = statistic(dto).getString("dimension_composition");
        List<List<String>> parts = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            List<String> part = new ArrayList<>(4);
            if (composition != null && !composition.isEmpty()) {
                part.add(dimensionLabel(row, composition));
            } else {
                part.add(str(row.get(IndexExcelEnum.orgnazition.getCode())));
                part.add(str(row.get(IndexExcelEnum.period.getCode())));
                for (Object value : otherDimension(row).values()) {
                    part.add(str(value));
                }
            }
            parts.add(part);
        }
        // Only positions whose value differs between rows are kept, and a shorter part counts as
        // empty where it has no value. For example, parts [A, P1, X] and [A, P2, X] differ only at
        // position 1, giving the labels P1 and P2.
        int width = parts.stream().mapToInt(List::size).max().orElse(0);
        List<Integer> varying = new ArrayList<>(width);
        for (int i = 0; i < width; i++) {
            Set<String> values = new LinkedHashSet<>();
            for (List<String> part : parts) {
                values.add(i < part.size() ? part.get(i) : "");
            }
            if (values.size() > 1) {
                varying.add(i);
            }
        }
        List<String> labels = new ArrayList<>(rows.size());
        for (List<String> part : parts) {
            List<String> chosen = new ArrayList<>(part.size());
            for (int i = 0; i < part.size(); i++) {
                // When no position varies, as with one row or identical rows, all non-empty parts
                // are joined, e.g. A-P1-X; empty parts never appear in a label.
                if ((varying.isEmpty() || varying.contains(i)) && !part.get(i).isEmpty()) {
                    chosen.add(part.get(i));
                }
            }
            labels.add(String.join("-", chosen));
        }
        return labels;
    }

    private static String dimensionLabel(Map<String, Object> row, String dimNumber) {
        // Uses the label of the matching allDimension entry, or its value when no label is set.
        // Without such an entry, the otherDimension value is used, and failing that an empty
        // string.
        Object all = row.get(IndexExcelEnum.allDimension.getCode());
        if (all instanceof JSONArray) {
            JSONArray allDimension = (JSONArray) all;
            for (int i = 0; i < allDimension.size(); i++) {
                JSONObject dimension = allDimension.getJSONObject(i);
                if (dimNumber.equals(dimension.getString("dimensionNumber"))) {
                    String label = dimension.getString("label");
                    return label == null ? str(dimension.get("value")) : label;
                }
            }
        }
        return str(otherDimension(row).get(dimNumber));
    }

    private static JSONObject otherDimension(Map<String, Object> row) {
        Object other = row.get(IndexExcelEnum.otherDimension.getCode());
        // Rows without an otherDimension object are treated as having no other dimensions.
        return other instanceof JSONObject ? (JSONObject) other : new JSONObject();
    }

    private static Set<String> otherDimensionKeys(List<Map<String, Object>> rows) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            keys.addAll(otherDimension(row).keySet());
        }
        return keys;
    }

    private static Map<String, String> dimensionNames(List<Map<String, Object>> rows) {
        Map<String, String> names = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            Object all = row.get(IndexExcelEnum.allDimension.getCode());
            if (all instanceof JSONArray) {
                JSONArray allDimension = (JSONArray) all;
                for (int i = 0; i < allDimension.size(); i++) {
                    JSONObject dimension = allDimension.getJSONObject(i);
                    // The first dimension name seen for a code wins.
                    names.putIfAbsent(dimension.getString("dimensionNumber"), dimension.getString("dimensionName"));
                }
            }
        }
        return names;
    }

    private static BigDecimal total(List<Map<String, Object>> rows) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> row : rows) {
            BigDecimal value = StatisticRenderUtil.toDecimal(row.get("value"));
            if (value != null) {
                total = total.add(value);
            }
        }
        return total;
    }

    private static String share(Object value, BigDecimal total) {
        BigDecimal number = StatisticRenderUtil.toDecimal(value);
        // A missing or non-numeric value, or a zero or absent total, gives an empty share instead
        // of a division.
        if (number == null || total == null || total.signum() == 0) {
            return "";
        }
        // The quotient keeps four decimals before scaling to a percentage. For example, 250 of
        // 1000 gives 0.2500, then 25.00, shown as 25.00%.
        BigDecimal rate = number.divide(total, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"))
                .setScale(SCALE, RoundingMode.HALF_UP);
        return StatisticRenderUtil.formatValueWithThousands(rate.toPlainString(), SCALE) + "%";
    }

    private static JSONObject column(String key, String title) {
        JSONObject column = new JSONObject(true);
        column.put("key", key);
        column.put("title", title);
        return column;
    }

    private static String str(Object value) {
        // Null becomes an empty string, which the labels treat as absent.
        return Objects.isNull(value) ? "" : String.valueOf(value);
    }
}

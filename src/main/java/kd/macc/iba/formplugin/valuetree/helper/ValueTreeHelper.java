/*
 * Static helpers for the value-tree form. One validates the index relation tree against the chosen
 * analysis methods; the other builds a date-range query filter. The validation walks the JSON tree
 * recursively and shows its own confirm box, so callers only need to stop when it returns false.
 */
package kd.macc.iba.formplugin.valuetree.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.data.DateRange;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;

public class ValueTreeHelper {

    public static boolean checkValueTreeParamValid(IFormView view, DynamicObjectCollection analysisTypes, String indexDataInfo) {
        // Composition analysis is detected by comparing each selected base data number with the
        // enum value; without such a selection the JSON is never parsed and the check passes.
        boolean hasCompositionAnalysis = analysisTypes.stream().anyMatch(dy -> AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(dy.getString("fbasedataid.number")));
        if (hasCompositionAnalysis) {
            // 构成分析只允许使用‘+’运算符
            if (containsNonPlusOperator(JSONArray.parseArray(indexDataInfo))) {
                view.showConfirm(ResManager.loadKDString("系统检测存在除‘+’以外运算符，请修改。", "ValueTreeHelper_0",
                        "macc-iba-formplugin"), ResManager.loadKDString("分析方法勾选了‘构成分析’，指标运算符只允许使用‘+’，请修改指标关系，或取消勾选构成分析方法，再执行保存。", "ValueTreeHelper_1",
                        "macc-iba-formplugin"), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                // The confirm box is already shown here, and callers return null without any
                // further message.
                return false;
            }
        }
        return true;
    }

    private static boolean containsNonPlusOperator(JSONArray nodes) {
        // A null or empty array, including a node with no children key, counts as having no
        // offending operator.
        if (nodes == null || nodes.isEmpty()) {
            return false;
        }
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node == null) {
                continue;
            }
            // 检查当前节点
            if ("operator".equals(node.getString("type"))) {
                String value = node.getString("value");
                // Any operator value other than +, including a missing value, fails the check: a
                // node with value * returns true at once.
                if (!"+".equals(value)) {
                    return true;
                }
            }
            // 递归检查子节点
            if (containsNonPlusOperator(node.getJSONArray("children"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 时间段的过滤条件
     *
     * @param property 日期字段
     * @param dateRange 日期范围
     * @return 过滤条件
     */
    public static QFilter timeSection(String property, DateRange dateRange) {
        LocalDate startDate = dateRange.getStartLocalDate();
        LocalDate endDate = dateRange.getEndLocalDate();
        // With both ends open no filter is built, and null is returned for the caller to handle.
        if (startDate == null && endDate == null) {
            return null;
        }
        if (startDate != null && endDate != null) {
            // The end day is included by comparing against the following day: an end date of the
            // 31st gives the condition less than the 1st of the next month.
            return QFilter.of(property + " >= ? and " + property + " < ?", new Object[] {startDate, endDate.plusDays(1)});
        }
        if (startDate != null) {
            // Only a start bound: an open-ended range from the start date onward.
            return QFilter.of(property + " >= ?", new Object[] {startDate});
        }
        // Here only the end date is set, so the filter keeps everything up to and including that
        // day.
        return QFilter.of(property + " < ?", new Object[] {endDate.plusDays(1)});
    }

}

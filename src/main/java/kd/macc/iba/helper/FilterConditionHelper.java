/*
 * Builds filter conditions in code: a filter row on one field with a compare type and its values
 * (each value also given as a base data id, so base data columns match by id), and a condition of
 * such rows joined with "and".
 */
package kd.macc.iba.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

public class FilterConditionHelper {

    /** 行间逻辑：并且 */
    public static final String LOGIC_AND = "0";

    private FilterConditionHelper() {
    }

    /**
     * 创建过滤行
     *
     * @param fieldName 字段
     * @param compareType 比较方式
     * @param values 比较值
     */
    public static SimpleFilterRow createBasicSimpleFilterRow(String fieldName, CompareTypeEnum compareType, List<String> values) {
        List<FilterValue> filterValues = new ArrayList<>(values == null ? 0 : values.size());
        if (values != null) {
            for (String value : values) {
                filterValues.add(new FilterValue(value, value));
            }
        }
        SimpleFilterRow row = new SimpleFilterRow("", compareType.getId(), fieldName, "", LOGIC_AND, filterValues);
        row.setBaseDataIds(new ArrayList<>(filterValues));
        return row;
    }

    /**
     * 由过滤行创建过滤条件，行间为“并且”
     */
    public static FilterCondition createBasicFilterCondition(List<SimpleFilterRow> rows) {
        FilterCondition condition = new FilterCondition();
        if (rows != null) {
            for (SimpleFilterRow row : rows) {
                row.setLogic(LOGIC_AND);
                condition.addFilterRow(row);
            }
        }
        return condition;
    }
}

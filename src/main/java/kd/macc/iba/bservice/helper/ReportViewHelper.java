/*
 * Report view helpers: report columns of a given field type, and the query conditions of the
 * filters the user set on column heads. A head filter counts only when its field (the part before
 * the first dot, "org.name" -> "org") is one of the report's columns; empty values add nothing.
 */
package kd.macc.iba.bservice.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public class ReportViewHelper {

    /**
     * Holds only static helpers; the private constructor keeps the class from being instantiated.
     */
    private ReportViewHelper() {
    }

    /**
     * 创建报表列
     *
     * @param fieldKey 列标识
     * @param fieldType 列类型（text、date、datetime、checkbox、bigint、integer、decimal ...）
     * @param caption 列标题
     */
    public static ReportColumn createReportColumn(String fieldKey, String fieldType, String caption) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        // A null or blank type falls back to "text", so every column gets a type.
        column.setFieldType(StringUtils.isBlank(fieldType) ? "text" : fieldType);
        // A null caption shows the field key as the title; an empty caption is kept as given.
        column.setCaption(new LocaleString(caption == null ? fieldKey : caption));
        // The test uses the raw argument, so only an explicit "decimal" gets two decimal places
        // and shows zero values; a blank type becomes a text column with default settings.
        if ("decimal".equals(fieldType)) {
            column.setScale(2);
            column.setZeroShow(true);
        }
        return column;
    }

    /**
     * 表头过滤条件
     *
     * @param queryParam 报表查询参数
     * @param columns 报表的列
     * @return 表头过滤转换的条件，没有时为空列表
     */
    public static List<QFilter> getHeadFilters(ReportQueryParam queryParam, List<AbstractReportColumn> columns) {
        // A new list is returned in every case; it is empty when there is no query parameter, no
        // filter or no head filter items.
        List<QFilter> qFilters = new ArrayList<>();
        FilterInfo filter = queryParam == null ? null : queryParam.getFilter();
        if (filter == null || filter.getTableHeadFilterItems() == null) {
            return qFilters;
        }
        // Only ReportColumn instances with a key add to this set, so head filters on other column
        // kinds are dropped below.
        Set<String> fieldKeys = new HashSet<>();
        if (columns != null) {
            for (AbstractReportColumn column : columns) {
                if (column instanceof ReportColumn && ((ReportColumn) column).getFieldKey() != null) {
                    fieldKeys.add(((ReportColumn) column).getFieldKey());
                }
            }
        }
        for (FilterItemInfo item : filter.getTableHeadFilterItems()) {
            String propName = item.getPropName();
            // Items are skipped when the property is blank or the value is null, a blank string,
            // or an empty collection or array.
            if (StringUtils.isBlank(propName) || isEmptyValue(item.getValue())) {
                continue;
            }
            int dot = propName.indexOf('.');
            String field = dot > -1 ? propName.substring(0, dot) : propName;
            // The filter is kept when either its leading field or the whole property is a column
            // key; for example "org.name" passes with an "org" or an "org.name" column, while
            // "amount" needs an "amount" column.
            if (!fieldKeys.contains(field) && !fieldKeys.contains(propName)) {
                continue;
            }
            // The operator comes from compareOf, and valueOf turns business objects into primary
            // keys before the condition is built.
            qFilters.add(new QFilter(propName, compareOf(item), valueOf(item.getValue())));
        }
        return qFilters;
    }

    /**
     * An explicit compare type is passed through unchanged; without one, a collection or object
     * array gets "in" and any single value gets "=".
     */
    private static String compareOf(FilterItemInfo item) {
        String cp = item.getCompareType();
        if (StringUtils.isBlank(cp)) {
            return item.getValue() instanceof Collection || item.getValue() instanceof Object[] ? "in" : "=";
        }
        return cp;
    }

    /**
     * A DynamicObject becomes its primary key, a collection becomes a new list with each
     * DynamicObject replaced by its key, and anything else, arrays included, is returned as it is.
     */
    private static Object valueOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object one : (Collection<?>) value) {
                values.add(one instanceof DynamicObject ? ((DynamicObject) one).getPkValue() : one);
            }
            return values;
        }
        return value;
    }

    /**
     * Only null, blank strings and empty collections or arrays count as empty, so a numeric zero
     * or false still produces a condition.
     */
    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isBlank((String) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }
}

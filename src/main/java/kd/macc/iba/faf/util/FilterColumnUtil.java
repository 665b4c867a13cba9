/*
 * Helpers for the filter columns of a list's filter panel: hiding compare types of chosen
 * columns.
 */
package kd.macc.iba.faf.util;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;

public class FilterColumnUtil {

    private FilterColumnUtil() {
    }

    /**
     * Lets hider change the compare types of every scheme column whose field is in fieldNames.
     */
    public static void hideCompareType(List<? extends FilterColumn> columns, List<String> fieldNames,
            Consumer<SchemeFilterColumn> hider) {
        if (columns == null) {
            return;
        }
        for (FilterColumn column : columns) {
            if (column instanceof SchemeFilterColumn && fieldNames.contains(column.getFieldName())) {
                hider.accept((SchemeFilterColumn) column);
            }
        }
    }

    /**
     * Drops the "equal" and "not equal" compare types of a column.
     */
    public static void excludeEqualCompareType(SchemeFilterColumn column) {
        List<CompareTypeDto> compareTypes = column.getCompareTypes();
        if (compareTypes != null) {
            compareTypes.removeIf(dto -> CompareTypeEnum.EQUAL.getId().equals(dto.getId())
                    || CompareTypeEnum.NOTEQUAL.getId().equals(dto.getId()));
        }
    }
}

// Stands in for the platform's FilterContainerInitArgs: the set-up of a list's filter panel, where plug-ins fill combo items and default values of its columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        super(filterContainerInitEvent.getSource());
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return filterContainerInitEvent.getSchemeFilterColumns();
    }

    /** The column of the given field, looked for in the common part first; null when there is none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : getCommonFilterColumns()) {
            if (fieldName != null && fieldName.equals(column.getFieldName())) {
                return column;
            }
        }
        for (FilterColumn column : getSchemeFilterColumns()) {
            if (fieldName != null && fieldName.equals(column.getFieldName())) {
                return column;
            }
        }
        return null;
    }
}

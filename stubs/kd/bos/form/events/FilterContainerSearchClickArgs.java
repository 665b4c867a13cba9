// Stands in for the platform's FilterContainerSearchClickArgs: a search on a list's filter panel: the values of each part ("customfilter", "schemefilter"), which plug-ins may change, and the common filter just changed.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues,
            Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}

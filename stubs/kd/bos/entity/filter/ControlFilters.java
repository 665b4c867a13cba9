// Stands in for the platform's ControlFilters: the values chosen in a list's filter panel, by field name.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class ControlFilters {

    private final Map<String, List<Object>> filters = new LinkedHashMap<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    /** The values chosen for the field (as the panel sends them, ids as text); empty when none. */
    public List<Object> getFilter(String fieldName) {
        List<Object> values = filters.get(fieldName);
        return values == null ? new ArrayList<Object>() : values;
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }

    public void clearFilters() {
        filters.clear();
        qFilters.clear();
    }

    /** Extra QFilters the list queries with (stand-in member); the filter panel's own are FilterContainer.getQFilters(). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}

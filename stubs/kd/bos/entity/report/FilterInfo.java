// Stands in for the platform's FilterInfo: the filter of a report query: its items by key, the common QFilters and the column-head filter items.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new LinkedHashMap<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The item of the key; null when there is none. */
    public FilterItemInfo getFilterItem(String key) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName() != null && item.getPropName().equals(key)) {
                return item;
            }
        }
        return null;
    }

    /** Sets the value of the key, replacing the item the key had. */
    public void addFilterItem(String key, Object value) {
        addFilterItem(key, value, "=");
    }

    public void addFilterItem(String key, Object value, String compareType) {
        FilterItemInfo item = getFilterItem(key);
        if (item == null) {
            filterItems.add(new FilterItemInfo(key, value, compareType));
        } else {
            item.setValue(value);
            item.setCompareType(compareType);
        }
    }

    public Object getValue(String key) {
        FilterItemInfo item = getFilterItem(key);
        return item == null ? null : item.getValue();
    }

    public String getString(String key) {
        FilterItemInfo item = getFilterItem(key);
        return item == null ? null : item.getString();
    }

    public long getLong(String key) {
        FilterItemInfo item = getFilterItem(key);
        return item == null ? 0L : item.getLong();
    }

    public boolean getBoolean(String key) {
        FilterItemInfo item = getFilterItem(key);
        return item != null && item.getBoolean();
    }

    /** The QFilters of the common filter fields, by field. */
    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    /** The filters set on column heads of the grid. */
    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }
}

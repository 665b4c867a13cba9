// Stands in for the platform's FilterKeyValueCollection: the keys and values of one filter panel entry.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterKeyValueCollection {

    private List<FilterKeyValue> filterKeyValues = new ArrayList<>();

    public List<FilterKeyValue> getFilterKeyValues() {
        return filterKeyValues;
    }

    public void add(FilterKeyValue keyValue) {
        filterKeyValues.add(keyValue);
    }
}

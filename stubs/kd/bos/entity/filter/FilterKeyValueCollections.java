// Stands in for the platform's FilterKeyValueCollections: the entries of one part ("customfilter", "schemefilter") of a filter panel.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterKeyValueCollections {

    private String filterKey;
    private List<FilterKeyValueCollection> filterValueCollection = new ArrayList<>();

    public FilterKeyValueCollections(String filterKey) {
        this.filterKey = filterKey;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public List<FilterKeyValueCollection> getFilterValueCollection() {
        return filterValueCollection;
    }
}

// Stands in for the platform's FilterContainerFilterValues: the values a filter panel last searched with: the common ones and the others (scheme rows).
package kd.bos.filter;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {

    private FilterKeyValueCollections commonFilterValues = new FilterKeyValueCollections("customfilter");
    private FilterKeyValueCollections otherFilterValues = new FilterKeyValueCollections("schemefilter");

    public void setCommonFilterValues(FilterKeyValueCollections commonFilterValues) {
        this.commonFilterValues = commonFilterValues;
    }

    public FilterKeyValueCollections getOtherFilterValues() {
        return otherFilterValues;
    }

    public void setOtherFilterValues(FilterKeyValueCollections otherFilterValues) {
        this.otherFilterValues = otherFilterValues;
    }
}

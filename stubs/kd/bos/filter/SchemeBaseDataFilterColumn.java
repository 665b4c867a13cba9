// Stands in for the platform's SchemeBaseDataFilterColumn: a basedata column of the filter scheme part, whose lookup list a FilterCondition may narrow.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

public class SchemeBaseDataFilterColumn extends SchemeFilterColumn {

    private String baseEntityId;
    private FilterCondition filter;

    public SchemeBaseDataFilterColumn(String fieldName, LocaleString caption, String baseEntityId) {
        super(fieldName, caption);
        this.baseEntityId = baseEntityId;
    }

    public void setFilter(FilterCondition filter) {
        this.filter = filter;
    }
}

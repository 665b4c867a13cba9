// Stands in for the platform's FilterObject: the fields of an entity that a filter may name, and the text of the built filter.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterObject {

    private final Map<String, FilterField> allFilterFields = new LinkedHashMap<>();
    private String filter;

    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}

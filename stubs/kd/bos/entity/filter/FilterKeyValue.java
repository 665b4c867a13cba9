// Stands in for the platform's FilterKeyValue: one key ("FieldName", "Compare", "Value", ...) of a filter panel entry and its values.
package kd.bos.entity.filter;

public class FilterKeyValue {

    private String key;
    private Object value;

    public FilterKeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}

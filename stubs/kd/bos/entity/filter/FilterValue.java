// Stands in for the platform's FilterValue: one value of a filter row, with the id of the basedata it names when there is one.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;
    private Object value;

    public FilterValue() {
    }

    public FilterValue(Object id, Object value) {
        this.id = id;
        this.value = value;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

/*
 * One filter condition on a Qing analysis data table: the field (property), how it is compared
 * and the values compared with.
 */
package kd.macc.iba.assistant.qing.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 过滤字段 */
    private String property;
    /** 比较方式 */
    private String compareType;
    /** 比较值 */
    private List<Object> values = new ArrayList<>();

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values == null ? new ArrayList<>() : values;
    }
}

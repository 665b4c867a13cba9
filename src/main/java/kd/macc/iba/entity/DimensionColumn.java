/*
 * One extra dimension column shown on a risk event: the column (field) key, the dimension's name
 * as caption and the member shown as its value. Kept as JSON in the page cache between events.
 */
package kd.macc.iba.entity;

import java.io.Serializable;

public class DimensionColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 列（字段）标识 */
    private String key;
    /** 维度名称 */
    private String name;
    /** 维度成员的显示值 */
    private String value;

    public DimensionColumn() {
    }

    public DimensionColumn(String key, String name, String value) {
        this.key = key;
        this.name = name;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

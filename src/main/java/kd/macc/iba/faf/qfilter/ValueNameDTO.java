/*
 * A chosen filter value with its shown name ({"value": ..., "name": ...}).
 */
package kd.macc.iba.faf.qfilter;

import java.io.Serializable;

public class ValueNameDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields start null; value holds the chosen value as text, and name holds the text shown
     * for it.
     */
    private String value;
    private String name;

    public ValueNameDTO() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

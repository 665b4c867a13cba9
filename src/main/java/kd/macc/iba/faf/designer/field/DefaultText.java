/*
 * The default value of a text field.
 */
package kd.macc.iba.faf.designer.field;

import kd.macc.iba.faf.enums.MultiFuncFieldSelectEnum;

/**
 * Carries a text field's default as a DefaultField whose type both constructors fix to TEXT. The
 * no-argument constructor leaves the value null until setValue is called, so readers must expect
 * null.
 */
public class DefaultText extends DefaultField {

    private static final long serialVersionUID = 1L;

    private String value;

    public DefaultText() {
        super(MultiFuncFieldSelectEnum.TEXT);
    }

    public DefaultText(String value) {
        super(MultiFuncFieldSelectEnum.TEXT);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

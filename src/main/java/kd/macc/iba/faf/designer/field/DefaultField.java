/*
 * The default value of a non-base-data field of a model, as it travels as JSON to the default
 * value dialog and back: the field's kind (text, date, combo or multi-combo) decides which
 * subclass carries the value.
 */
package kd.macc.iba.faf.designer.field;

import java.io.Serializable;

import kd.macc.iba.faf.enums.MultiFuncFieldSelectEnum;

public class DefaultField implements Serializable {

    private static final long serialVersionUID = 1L;

    private MultiFuncFieldSelectEnum type;

    public DefaultField() {
    }

    protected DefaultField(MultiFuncFieldSelectEnum type) {
        this.type = type;
    }

    public MultiFuncFieldSelectEnum getType() {
        return type;
    }

    public void setType(MultiFuncFieldSelectEnum type) {
        this.type = type;
    }
}

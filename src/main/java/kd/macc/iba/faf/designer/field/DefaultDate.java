/*
 * The default value of a date field.
 */
package kd.macc.iba.faf.designer.field;

import java.util.Date;

import kd.macc.iba.faf.enums.MultiFuncFieldSelectEnum;

/**
 * Carries a date field's default as a DefaultField whose type both constructors fix to DATE. The
 * no-argument constructor leaves the date null until setDate is called, so readers must expect
 * null.
 */
public class DefaultDate extends DefaultField {

    private static final long serialVersionUID = 1L;

    private Date date;

    public DefaultDate() {
        super(MultiFuncFieldSelectEnum.DATE);
    }

    public DefaultDate(Date date) {
        super(MultiFuncFieldSelectEnum.DATE);
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

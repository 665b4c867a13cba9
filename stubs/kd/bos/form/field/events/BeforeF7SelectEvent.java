// Stands in for the platform's BeforeF7SelectEvent: the opening of a basedata lookup list, which a listener may narrow by filters or cancel.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Carries the row, field key, property, lookup show parameter, original value and added filters
 * that BasedataEdit.fireBeforeF7Select reads back after its listeners run; setCancel stops the
 * opening.
 */
public class BeforeF7SelectEvent extends EventObject {

    private final int row;
    private final String fieldKey;
    private IDataEntityProperty property;
    private FormShowParameter formShowParameter;
    private Object originalValue;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;
    private String cancelMessage;

    public BeforeF7SelectEvent(Object source, int row, String fieldKey) {
        super(source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}

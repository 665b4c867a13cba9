// Stands in for the platform's BeforeFilterF7SelectEvent: the opening of the lookup list of a filter field, which a listener may narrow or cancel.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private final String fieldName;
    private final String refEntityId;
    private List<QFilter> qfilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** Every filter the listeners set: the plain ones then the custom ones. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>(qfilters);
        all.addAll(customQFilters);
        return all;
    }

    @Override
    public String toString() {
        return "filterF7 " + fieldName + " filters=" + getAllFilters() + (cancel ? " cancelled" : "");
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

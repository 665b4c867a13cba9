// Stands in for the platform's SetFilterEvent: the filters a list is about to query with: plug-ins add QFilters, change the main-org filter or the order.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private String orderBy;
    private boolean cancel;
    private String cancelMessage;

    public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter mainOrgQFilter, String orderBy) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    /** Every filter the list queries with: the filters, the custom ones and the main-org filter. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(customQFilters);
        if (mainOrgQFilter != null) {
            all.add(mainOrgQFilter);
        }
        return all;
    }
}

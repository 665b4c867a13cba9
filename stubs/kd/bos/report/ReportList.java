// Stands in for the platform's ReportList: the report grid control, telling its link clicks to its listeners.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A user's click on a link cell: every listener's hyperLinkClick. */
    public HyperLinkClickEvent fireHyperLinkClick(String fieldName, int rowIndex, DynamicObject rowData) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex, rowData);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(event);
        }
        return event;
    }

    /** A user's click on a link cell of a row the report shows (its last query's result). */
    public HyperLinkClickEvent clickLink(String fieldName, int rowIndex) {
        DynamicObject rowData = new DynamicObject();
        kd.bos.algo.DataSet shown = ((kd.bos.mvc.report.ReportView) getView()).getResult().copy();
        int index = 0;
        for (kd.bos.algo.Row row : shown) {
            if (index++ == rowIndex) {
                for (String field : shown.getRowMeta().getFieldNames()) {
                    rowData.set(field, row.get(field));
                }
            }
        }
        return fireHyperLinkClick(fieldName, rowIndex, rowData);
    }

    public void refresh() {
        if (getView() instanceof IReportView) {
            ((IReportView) getView()).refresh();
        }
    }
}

// Stands in for the platform's BillList: the list grid control; its selection and refresh are the list view's.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : selectedRows;
    }

    public void refresh() {
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        } else if (getView() != null) {
            getView().updateView(getKey());
        }
    }
}

// Stands in for the platform's IListView: a list form (its bill form, selected rows, control filters, group tree).
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void setSelectedRows(ListSelectedRowCollection rows);

    ControlFilters getControlFilters();

    ITreeModel getTreeModel();

    void refresh();
}

// Stands in for the platform's AfterF7SelectEvent: the rows picked in a basedata lookup list.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private final int row;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, int row, ListSelectedRowCollection selectedRows) {
        super(source);
        this.row = row;
        this.listSelectedRowCollection = selectedRows;
    }

    public int getRow() {
        return row;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}

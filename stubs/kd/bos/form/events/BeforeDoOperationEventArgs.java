// Stands in for the platform's BeforeDoOperationEventArgs: an operation about to run (its source is the operation), which a plug-in may cancel.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {

    private final String operateKey;
    private ListSelectedRowCollection listSelectedData;
    public boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(Object source, String operateKey, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.operateKey = operateKey;
        this.listSelectedData = listSelectedData == null ? new ListSelectedRowCollection() : listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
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

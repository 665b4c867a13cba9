// Stands in for the platform's BillShowParameter: the show parameter of a bill (pk, bill status, bill type, permission entity).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Setting the bill status also sets the form status; anything but ADDNEW or EDIT, null included,
 * gives VIEW.
 */
public class BillShowParameter extends FormShowParameter {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;
    private String billTypeId;
    private String permissionEntityId;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus == BillOperationStatus.ADDNEW) {
            setStatus(OperationStatus.ADDNEW);
        } else if (billStatus == BillOperationStatus.EDIT) {
            setStatus(OperationStatus.EDIT);
        } else {
            setStatus(OperationStatus.VIEW);
        }
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public void setPermissionEntityId(String permissionEntityId) {
        this.permissionEntityId = permissionEntityId;
    }
}

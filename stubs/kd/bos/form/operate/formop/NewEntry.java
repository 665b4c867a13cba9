// Stands in for the platform's NewEntry operation: adds a row to an entry (the "entryKey" parameter, else "entryentity").
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
    @Override
    public OperationResult execute() {
        Object entryKey = getParameter().get("entryKey");
        getView().getModel().createNewEntryRow(entryKey == null ? "entryentity" : entryKey.toString());
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}

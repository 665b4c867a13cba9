// Stands in for the platform's Save operation: writes the form's data entity into the store.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    @Override
    public OperationResult execute() {
        return saveData();
    }
}

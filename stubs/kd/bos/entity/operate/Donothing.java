// Stands in for the platform's Donothing operation: an operation key whose work is all in the plug-ins' events.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    @Override
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}

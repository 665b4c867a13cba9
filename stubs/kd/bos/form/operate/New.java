// Stands in for the platform's New operation: new data on a form, or the bill form opened empty from a list.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class New extends FormOperate {
    @Override
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        getView().createNewData();
        return result;
    }
}

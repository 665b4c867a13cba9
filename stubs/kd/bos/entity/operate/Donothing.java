// Stands in for the platform's Donothing operation: an operation key whose work is all in the plug-ins' events.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    @Override
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        // the result names the bills it ran on (the selected rows, or the form's own bill)
        for (Object pk : targetPks()) {
            kd.bos.dataentity.entity.DynamicObject bill = getEntityId() == null ? null
                    : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            result.getSuccessPkIds().add(pk);
            result.getBillNos().put(pk, bill == null ? null : bill.getString("billno"));
        }
        return result;
    }
}

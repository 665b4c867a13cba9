// Stands in for the platform's StatusConvert operation: enable/disable sets the "enable" field of the target rows ("1"/"0") in the store.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StatusConvert extends FormOperate {
    @Override
    public OperationResult execute() {
        String value = "disable".equalsIgnoreCase(getOperateKey()) ? "0" : "1";
        OperationResult result = new OperationResult();
        List<Object> pks = targetPks();
        for (Object pk : pks) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            if (row != null) {
                row.set("enable", value);
                SaveServiceHelper.save(new DynamicObject[]{row});
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setSuccess(true);
        return result;
    }
}

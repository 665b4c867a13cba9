// Stands in for the platform's OperationServiceHelper: runs save, submit, audit, delete ... on objects of the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/**
 * This stub runs no validation or operation plug-ins, ignores the option and always reports
 * success with every object's key, whereas the platform's operations can fail and list their
 * errors in the result.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        if ("delete".equals(operationKey)) {
            for (DynamicObject obj : objects) {
                pks.add(obj.getPkValue());
            }
            ORM.deleteKeys(entityName, pks.toArray());
        } else {
            String billStatus = statusAfter(operationKey);
            for (DynamicObject obj : objects) {
                if (billStatus != null && obj.containsProperty("billstatus")) {
                    obj.set("billstatus", billStatus);
                } else if (billStatus != null && obj.containsProperty("status")) {
                    obj.set("status", billStatus);
                }
                if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
                    obj.set("enable", "enable".equals(operationKey) ? "1" : "0");
                }
            }
            ORM.save(objects);
            for (DynamicObject obj : objects) {
                pks.add(obj.getPkValue());
            }
        }
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = objects[i];
            result.getSuccessPkIds().add(pks.get(i));
            String billNo = obj.containsProperty("billno") ? obj.getString("billno")
                    : obj.containsProperty("number") ? obj.getString("number") : null;
            if (billNo != null) {
                result.getBillNos().put(pks.get(i), billNo);
            }
        }
        result.setSuccess(true);
        return result;
    }

    /** The bill status an operation leaves: submit B, audit C, unsubmit and unaudit A. */
    private static String statusAfter(String operationKey) {
        switch (operationKey) {
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
            case "unaudit":
                return "A";
            default:
                return null;
        }
    }
}

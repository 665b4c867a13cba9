/*
 * Edit plugin for value tree groups. It remembers the parent after a successful save-and-new so
 * the next new group starts under the same parent, and it refuses to save a group whose parent is
 * already at level 5 or deeper.
 */
package kd.macc.iba.formplugin.valuetree;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * @Description: 价值树分组
 */
public class IBAValueTreeGroupEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The page cache holds the parent id as a string written by afterDoOperation. It is parsed
        // back to a Long here and is absent for the first new record.
        Object tree_parent_id = getPageCache().get("parent_id");
        if (tree_parent_id != null) {
            getModel().setValue("parent", Long.valueOf(String.valueOf(tree_parent_id)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // The parent is cached only when SaveAndNew succeeds, so a failed save leaves the previous
        // cached parent in place.
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            Object parent_id = getModel().getValue("parent_id");
            getPageCache().put("parent_id", String.valueOf(parent_id));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Both save keys are checked. For example, a parent at level 4 passes, while a parent at
        // level 5 cancels the operation.
        if ("save".equals(operateKey) || "saveandnew".equals(operateKey)) {
            DynamicObject parent = (DynamicObject)getModel().getValue("parent");
            if (parent != null) {
                // 如果父级的层级已经为第5级，则提示需要无法保存，最多允许创建5级
                if (parent.getInt("level") >= 5) {
                    getView().showTipNotification(ResManager.loadKDString("“价值树分组”最多只能创建5级。", "IBAValueTreeGroupEdit_0", "macc-iba-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }
}

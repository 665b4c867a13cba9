/*
 * When an index group is saved with save-and-new, its parent is kept in the page cache and applied
 * as the parent of the fresh record created next. afterDoOperation writes the cache key parent_id,
 * and afterCreateNewData reads it back.
 */
package kd.macc.iba.fas;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 *AI指标分组编辑，保存并新增时沿用缓存的上级分组
 */
public class IBAAgentIndexGroupEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cached value is a string and is parsed with Long.valueOf, so it must be numeric;
        // nothing is set when the key is absent.
        Object tree_parent_id = getPageCache().get("parent_id");
        if(tree_parent_id != null){
            getModel().setValue("parent",Long.valueOf(String.valueOf(tree_parent_id)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful SaveAndNew stores the value of the parent_id field as a string for the
        // next new record.
        if(args.getSource() instanceof SaveAndNew && operationResult.isSuccess()){
            Object parent_id = getModel().getValue("parent_id");
            getPageCache().put("parent_id",String.valueOf(parent_id));
        }
    }
}

/*
 * Intercepts list operations before they run, and only acts on the delete key. A delete needs
 * exactly one selected row. That row's primary key is wrapped in a business-dynamic object. When
 * that object reports an existing table, a meta designer built from it deletes the model's
 * metadata once the framework reports that the row delete itself has succeeded.
 */
package kd.macc.iba.system.getmodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.designer.getv.GetValueModelMetaDesigner;

public class GetValueModelList extends AbstractListPlugin {

    private GetValueModelMetaDesigner pendingMetaDesigner;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if ("delete".equals(key)) {
            pendingMetaDesigner = null;
            final ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // An absent or empty selection cancels the delete silently, without showing any tip.
            if (listSelectedData == null || listSelectedData.isEmpty()) {
                args.setCancel(true);
                return;
            }

            // With two or more rows selected, the user gets a tip and the whole operation is
            // cancelled, so no metadata is deleted.
            if (listSelectedData.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作。", "GetValueModelList_0",
                        "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            Object id = listSelectedData.get(0).getPrimaryKeyValue();
            GetValueModelBusinessDynamic businessDynamic = GetValueModelBusinessDynamic.create(id);
            // The meta designer is prepared here; the metadata delete runs in afterDoOperation,
            // only after the row delete has succeeded.
            if (businessDynamic.exsitTable()) {
                pendingMetaDesigner = GetValueModelMetaDesigner.create(businessDynamic);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("delete".equals(args.getOperateKey()) && pendingMetaDesigner != null) {
            GetValueModelMetaDesigner modelMetaDesigner = pendingMetaDesigner;
            pendingMetaDesigner = null;
            OperationResult result = args.getOperationResult();
            if (result != null && result.isSuccess()) {
                modelMetaDesigner.delete();
            }
        }
    }
}

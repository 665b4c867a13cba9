/*
 * Drives the analysis model list. An optional anaSystemId custom parameter scopes the list rows
 * and is passed on to bills opened from it. Delete is limited to one selected row and is first
 * cancelled to show a confirmation, then rerun through the confirm callback. After a successful
 * delete, a parent analysis system config form is refreshed.
 */
package kd.macc.iba.system.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class IBAAnalysisModelList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        // A null or 0 anaSystemId means the list is not scoped and shows all models.
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            QFilter filter = new QFilter("analysis_system", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            // Hands the same system id to the opened bill under the key analysis_system.
            e.getParameter().setCustomParam("analysis_system", anaSystemId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        if ("delete".equals(operate.getOperateKey())) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // A null or empty selection or more than one row is rejected before any confirmation is shown.
            if (listSelectedData == null || listSelectedData.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作。",
                        "IBAAnalysisModelList_0", "macc-iba-formplugin"));
                args.setCancel(true);
                return;
            }
            // The rerun after confirmation carries sourceName "MessageCallBackType" and skips this
            // block, so it goes straight on to the delete. On the first pass the text depends on
            // whether the model has stored data. The operation is cancelled and handed to the
            // "contentChange" confirm callback, with "ishasright" removed from its options first.
            if (!"MessageCallBackType".equals(operate.getParameter().get("sourceName"))) {
                ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(listSelectedData.get(0).getPrimaryKeyValue());
                String message;
                if (dynamic.anyDbExsitData()) {
                    message = ResManager.loadKDString("删除分析模型会删除已同步数据且无法恢复，请确认是否删除？",
                            "IBAAnalysisModelList_1", "macc-iba-formplugin");
                } else {
                    message = ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？",
                            "IBAAnalysisModelList_2", "macc-iba-formplugin");
                }
                operate.getOption().removeVariable("ishasright");
                getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("contentChange", operate));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful delete refreshes, and only when the parent form is
        // iba_anasystemconfig; updateView changes the parent model and sendFormAction pushes that
        // change to its page.
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView parentView = getView().getParentView();
            if (parentView != null && "iba_anasystemconfig".equals(parentView.getEntityId())) {
                // 更新父窗口
                parentView.updateView();
                // 推送父窗口的界面更新
                getView().sendFormAction(parentView);
            }
        }
    }

}

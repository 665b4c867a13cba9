/*
 * Runs a confirm-then-delete flow that clears the background records of one analysis model.
 * beforeDoOperation guards the droplog operation: at least one record-type checkbox must be
 * ticked. On the first pass it cancels the operation and shows a delete confirmation that carries
 * the same operation. The operation runs only when it arrives with sourceName MessageCallBackType,
 * and then batch options are set first. After droplog succeeds, afterDoOperation calls
 * dropLogDetail, which refuses models whose data table exists, deletes the ticked record types in
 * one transaction, writes an operation log on the parent view's entity and closes the form.
 */
package kd.macc.iba.system.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.iba.faf.common.OpLogProxy;
import kd.macc.iba.faf.dataquery.ModelTableHelper;

/**
 * 分析模型清除后台记录
 */
public class IBADropRecordFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(IBADropRecordFormPlugin.class);
    /**
     * 分析模型清除记录字段列表
     */
    private static final List<String> LOGFIELDLIST = Collections.singletonList("taskmanagement");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 勾选提示
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only droplog is checked here; every other operation passes through untouched.
        if ("droplog".equals(formOperate.getOperateKey())) {
            boolean isCheck = false;
            IDataModel model = getModel();
            // One ticked box is enough, so the scan stops at the first field whose value is
            // Boolean.TRUE; a null or false value counts as unticked.
            for (String fieldKey : LOGFIELDLIST) {
                Object fieldVal = model.getValue(fieldKey);
                if (Boolean.TRUE.equals(fieldVal)) {
                    isCheck = true;
                    break;
                }
            }
            if (!isCheck) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一个后台记录。",
                        "IBADropRecordFormPlugin_0", "macc-iba-formplugin", new Object[]{}));
                // Cancelling here stops droplog before it runs, so afterDoOperation never reaches
                // dropLogDetail with nothing ticked.
                args.setCancel(true);
                return;
            }
            // The first attempt has no MessageCallBackType marker, so it is cancelled and replaced
            // by a confirmation whose listener, keyed contentChange, holds this same FormOperate.
            // The else branch runs only when the operation carries that marker.
            if (!"MessageCallBackType".equals(formOperate.getParameter().get("sourceName"))) {
                formOperate.getOption().removeVariable("ishasright");
                this.getView().showConfirm(ResManager.loadKDString("清除勾选的后台记录后将无法恢复，请确认是否继续。", "IBADropRecordFormPlugin_1",
                                "macc-iba-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                        new ConfirmCallBackListener("contentChange", formOperate));
                args.setCancel(true);
            } else {
                FormOperate operate = (FormOperate) args.getSource();
                // On the marked pass the operation gets batch size 1 and the bos_bigdata_aysn flag
                // before it proceeds.
                operate.getOption().setVariableValue("batchop_batchsize", "1");
                operate.getOption().setVariableValue("bos_bigdata_aysn", "1");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        //清除后台记录
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Clearing happens only after droplog reports success, so a failed or cancelled operation
        // deletes nothing.
        if ("droplog".equals(operateKey) && operationResult.isSuccess()) {
            dropLogDetail();
        }
    }

    /**
     * 清除后台记录
     */
    public void dropLogDetail() {
        // Both values are custom parameters set by the opener of this form. The id is cast to
        // Long, so a zero id is treated the same as a missing one.
        Object analysisModelId = this.getView().getFormShowParameter().getCustomParam("analysisModelId");
        String analysisModelName = (String) this.getView().getFormShowParameter().getCustomParam("analysisModelName");
        if (analysisModelId == null || (Long) analysisModelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("分析模型记录已不存在。",
                    "IBADropRecordFormPlugin_2", "macc-iba-formplugin", new Object[]{}));
            return;
        }

        // Models with a created data table are refused before the transaction opens, so nothing is
        // deleted for them.
        if (ModelTableHelper.isTableCreated((Long) analysisModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("已创建数据表的分析模型不允许清除后台记录。",
                    "IBADropRecordFormPlugin_3", "macc-iba-formplugin", new Object[]{}));
            return;
        }
  
        IDataModel model = getModel();
        // 开启事务
        try (TXHandle tx = TX.required("kd.macc.faf.system.FAFDropRecordFormPlugin.dropLogDetail")) {
            // Every delete below runs inside the transaction opened above. Any exception that
            // reaches the catch marks it for rollback, which undoes deletes already made.
            try {
                StringBuilder logDetail = new StringBuilder();
                for (String field : LOGFIELDLIST) {
                    Object fieldVal = model.getValue(field);
                    // Each field in LOGFIELDLIST needs a matching case below. A field with no case
                    // falls to default and is skipped even when it is ticked.
                    if (Boolean.TRUE.equals(fieldVal)) {
                        switch (field) {
                            case "taskmanagement":
                                // Removes every iba_taskmanagement row whose anamodel equals the
                                // model id, then appends the localized label followed by the 、
                                // separator.
                                DeleteServiceHelper.delete("iba_taskmanagement",
                                        new QFilter[]{new QFilter("anamodel", "=", analysisModelId)});
                                logDetail.append(ResManager.loadKDString("任务管理记录",
                                        "IBADropRecordFormPlugin_4", "macc-iba-formplugin", new Object[]{})).append("、");
                                break;
                            default:
                                break;
                        }
                    }
                }

                // The parent receives success as soon as the deletes finish, before the log entry
                // is written and before the view closes.
                getView().returnDataToParent("success");
                // 记录操作日志
                if (logDetail.length() > 0) {
                    // A log entry is written only if at least one record type was cleared. The
                    // description takes the model name and the joined labels. substring drops the
                    // trailing separator, so one cleared type, stored as label plus separator,
                    // becomes just the label.
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                            ResManager.loadKDString("分析模型：%1$s，清除的后台记录：%2$s。",
                                    "IBADropRecordFormPlugin_5", "macc-iba-formplugin", new Object[]{}), "FAFDropRecordFormPlugin_7",
                            "macc-iba-formplugin");
                    String[] opDescArgs = new String[]{analysisModelName,
                            logDetail.substring(0, logDetail.length() - 1)};
                    // The log is attached to the entity of the parent view, not to this popup.
                    OpLogProxy.create(getView().getParentView().getEntityId())
                            .setOpName("droplog",
                                    new MultiLangEnumBridge(
                                            ResManager.loadKDString("清除后台记录", "IBADropRecordFormPlugin_6",
                                                    "macc-iba-formplugin", new Object[]{}), "FAFDropRecordFormPlugin_8",
                                            "macc-iba-formplugin"))
                            .setOpDesc(opDescBridge, opDescArgs).saveLog();
                }
                // The view closes only on the success path; on failure it stays open and shows the
                // failure tip.
                getView().close();
            } catch (Exception e) {
                // After the stack trace is logged, the transaction is marked so the deletes roll
                // back when the try-with-resources handle closes.
                logger.error("[MACC-FAF-FAFDropRecordFormPlugin] dropLogDetail:" + Arrays.toString(e.getStackTrace()));
                // tx标记回滚
                tx.markRollback();
                this.getView().showTipNotification(
                        ResManager.loadKDString("清除失败。", "IBADropRecordFormPlugin_7", "macc-iba-formplugin",
                                new Object[]{}));
            }
        }
    }
}

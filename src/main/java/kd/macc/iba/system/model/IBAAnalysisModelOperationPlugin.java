/*
 * Handles the droptable and createtable operations on an analysis model form. Both require a
 * saved, unchanged model. droptable may ask for confirmation when stored data exists, then starts
 * an asynchronous job whose close comes back through closedCallBack to taskCallBack. createtable
 * opens the table config form, and a "success" return from it refreshes the form and shows a
 * success notice.
 */
package kd.macc.iba.system.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.macc.iba.absplugin.AbstractTaskCallBackPlugin;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.system.AnalysisModelDroptableTask;

public class IBAAnalysisModelOperationPlugin extends AbstractTaskCallBackPlugin {
    private static final Log logger = LogFactory.getLog(IBAAnalysisModelOperationPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();

        if ("droptable".equals(operate.getOperateKey())) {
            // valid shows its own tip, so a failure here only needs to cancel.
            if (!valid()) {
                args.setCancel(true);
                return;
            }
            // The confirmed rerun carries sourceName "MessageCallBackType" and skips the checks,
            // going straight to dispatch.
            if (!"MessageCallBackType".equals(operate.getParameter().get("sourceName"))) {
                try {
                    ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(getModel().getDataEntity(true));
                    // If cancelDeleteTable returns true, the operation stops here with no extra
                    // message from this plugin.
                    if (dynamic.cancelDeleteTable()) {
                        args.setCancel(true);
                        return;
                    }
                    // With existing data the operation is cancelled and reissued through the
                    // "contentChange" confirm callback, with "ishasright" removed from its options
                    // first.
                    if (dynamic.exsitData()) {
                        operate.getOption().removeVariable("ishasright");
                        getView().showConfirm(ResManager.loadKDString("删除数据表同时会删除已同步数据且无法恢复，请确认是否删除？",
                                        "IBAAnalysisModelOperationPlugin_0", "macc-iba-formplugin"),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("contentChange", operate));
                        args.setCancel(true);
                    }
                } catch (Exception ex) {
                    args.setCancel(true);
                    IBAAnalysisModelOperationPlugin.logger.error("[faf]plugin,droptable", ex);
                    getView().showErrorNotification(ex.getMessage());
                }
            }
            // Reached uncancelled either when no data exists or on the confirmed rerun; the drop
            // job is dispatched from here, during beforeDoOperation.
            if (!args.isCancel()) {
                dispatchDroptable(getModel().getDataEntity());
            }
        } else if ("createtable".equals(operate.getOperateKey())) {
            // A non-blank tablenumberview is taken to mean the table already exists, so the open
            // is refused.
            if (StringUtils.isNotBlank(getModel().getValue("tablenumberview"))) {
                getView().showTipNotification(ResManager.loadKDString("数据表已创建。",
                        "IBAAnalysisModelOperationPlugin_1", "macc-iba-formplugin"));
                args.setCancel(true);
            } else {
                showCreateTable();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String key = e.getActionId();
        // "droptabletaskcallback" matches the CloseCallBack set in dispatchDroptable;
        // "actionid_pa_tableconfig" is the action id checked for the table config form.
        if (StringUtils.equals(key, "droptabletaskcallback")) {
            taskCallBack(e);
        } else if (StringUtils.equals(key, "actionid_pa_tableconfig")) {
            // Any return value other than "success", including null, leaves the form as it is.
            if (Objects.equals("success", e.getReturnData())) {
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(String.format(ResManager.loadKDString("数据表“%s”创建成功。",
                        "IBAAnalysisModelOperationPlugin_2", "macc-iba-formplugin"), getModel().getValue("tablenameview")));
            }
        }
    }


    /**
     * An id of 0 means the model was never saved; unsaved edits are refused too, so the table work
     * always acts on the stored version.
     */
    private boolean valid() {
        Long id = (Long) getModel().getValue("id");
        if (id == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先保存分析模型。",
                    "IBAAnalysisModelOperationPlugin_3", "macc-iba-formplugin"));
            return false;
        }
        if (getModel().getDataChanged()) {
            getView().showTipNotification(ResManager.loadKDString(
                    "页面配置有改动，请先保存分析模型。",
                    "IBAAnalysisModelOperationPlugin_4", "macc-iba-formplugin"));
            return false;
        }
        return true;
    }

    private void showCreateTable() {
        if (!valid()) {
            return;
        }
        String modelPkId = String.valueOf(getModel().getValue("id"));
        String tablenumber = (String) getModel().getValue("number");
        // Only the zh_CN value of the localized name is passed as the table name.
        String tablename = ((OrmLocaleValue) getModel().getValue("name")).get("zh_CN");
        IBATableconfigFormPlugin.openBy(this, modelPkId, tablenumber, tablename);
    }

    /**
     * Builds a realtime job in app "iba", run as the current user, org and language, which runs
     * AnalysisModelDroptableTask. It passes the page id and model id as parameters. The job id is
     * a fresh random UUID that is logged for tracing. The job form cannot be sent to the
     * background or stopped, and closing it fires the "droptabletaskcallback" handler.
     */
    private void dispatchDroptable(DynamicObject dataEntity) {
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("iba");
            jobInfo.setJobType(JobType.REALTIME);
            // 指定当前调用者
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("model-droptabletask job");
            // 生成任务id
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("AnalysisModelDroptableTask.dispatchDroptable JobId:{}", jobId);
            // 设置本地任务类的任务实现类
            jobInfo.setTaskClassname(AnalysisModelDroptableTask.class.getName());

            Map<String, Object> params = new HashMap<>();
            params.put("pageId", getPageCache().getPageId());
            params.put("modelId", dataEntity.getPkValue());
            jobInfo.setParams(params);
            CloseCallBack closeCallBack = new CloseCallBack(this, "droptabletaskcallback");
            // 下方配置任务基本表单信息
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("删除数据表异步任务",
                    "IBAAnalysisModelOperationPlugin_5", "macc-iba-formplugin"));
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanBackground(false);
            jobFormInfo.setCanStop(false);
            JobForm.dispatch(jobFormInfo, getView());
        } catch (Exception ex) {
            // Any dispatch failure is logged and rethrown as a KDBizException with error code "0"
            // carrying the original message.
            logger.error("dispatchDroptable error", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }
}

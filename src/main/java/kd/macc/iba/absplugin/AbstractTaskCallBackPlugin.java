/*
 * Base of the bill plug-ins that run a table task as an asynchronous job (JobForm.dispatch with a
 * close callback). When the job form closes, the subclass hands the ClosedCallBackEvent to
 * taskCallBack. Its return data carries the task's state as TaskInfo JSON under "taskinfo" (with
 * "taskId" and "jobId"): a completed task refreshes the form and shows a success notice, a failed
 * one shows its failure reason, a stopped one a tip; no return data means the job form was closed
 * before the task ended, and nothing is done.
 */
package kd.macc.iba.absplugin;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTaskCallBackPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(AbstractTaskCallBackPlugin.class);

    /** 返回数据中的任务信息 */
    public static final String KEY_TASKINFO = "taskinfo";
    public static final String KEY_TASKID = "taskId";
    public static final String KEY_JOBID = "jobId";

    /**
     * 异步任务结束回调
     *
     * @return 回调中的任务信息，没有时为 null
     */
    protected TaskInfo taskCallBack(ClosedCallBackEvent e) {
        TaskInfo taskInfo = getTaskInfo(e.getReturnData());
        if (taskInfo == null) {
            return null;
        }
        logger.info("task {} of job {} ended: {}", taskInfo.getId(), taskInfo.getJobId(), taskInfo.getStatus());
        if (taskInfo.isSuccess()) {
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。",
                    "AbstractTaskCallBackPlugin_0", "macc-iba-formplugin"));
        } else if (TaskInfo.STATUS_FAILED.equals(taskInfo.getStatus())) {
            String reason = taskInfo.getFailureReason();
            this.getView().showErrorNotification(StringUtils.isBlank(reason)
                    ? ResManager.loadKDString("执行失败。", "AbstractTaskCallBackPlugin_1", "macc-iba-formplugin")
                    : String.format(ResManager.loadKDString("执行失败：%s", "AbstractTaskCallBackPlugin_2",
                    "macc-iba-formplugin"), reason));
        } else if (taskInfo.isTaskEnd()) {
            this.getView().showTipNotification(ResManager.loadKDString("任务已终止。",
                    "AbstractTaskCallBackPlugin_3", "macc-iba-formplugin"));
        }
        return taskInfo;
    }

    /**
     * 从回调返回数据中取任务信息
     */
    @SuppressWarnings("unchecked")
    protected TaskInfo getTaskInfo(Object returnData) {
        if (!(returnData instanceof Map)) {
            return null;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskInfoJson = result.get(KEY_TASKINFO);
        if (taskInfoJson == null || StringUtils.isBlank(taskInfoJson.toString())) {
            return null;
        }
        TaskInfo taskInfo = JSON.parseObject(taskInfoJson.toString(), TaskInfo.class);
        if (taskInfo.getId() == null && result.get(KEY_TASKID) != null) {
            taskInfo.setId(String.valueOf(result.get(KEY_TASKID)));
        }
        if (taskInfo.getJobId() == null && result.get(KEY_JOBID) != null) {
            taskInfo.setJobId(String.valueOf(result.get(KEY_JOBID)));
        }
        return taskInfo;
    }
}

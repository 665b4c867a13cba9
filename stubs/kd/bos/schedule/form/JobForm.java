// Stands in for the platform's JobForm: dispatching a job runs its task here, in this thread, shows its progress on the view and reports the end to the close callback.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    private static final Log logger = LogFactory.getLog(JobForm.class);

    private JobForm() {
    }

    /**
     * Creates the job's task class, runs it as the job's user and org with the job's parameters, and
     * shows each progress fed back as a line on the view. When the task ends (done, failed or
     * stopped), the close callback's plug-in gets closedCallBack with return data
     * {"taskinfo": TaskInfo as JSON, "taskId": id, "jobId": id}. Returns the task's id.
     */
    public static String dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        taskInfo.setJobId(jobInfo.getId());
        String caption = jobFormInfo.getCaption() == null ? jobInfo.getName() : jobFormInfo.getCaption();
        show(view, "showJobForm " + caption + " job=" + jobInfo.getId());

        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        long orgId = context.getOrgId();
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.bind(taskInfo, info -> show(view, "jobProgress " + caption + " " + info.getProgress() + "%"
                    + (info.getDesc() == null ? "" : " " + info.getDesc())));
            if (jobInfo.getRunByUserId() != 0L) {
                context.setCurrUserId(jobInfo.getRunByUserId());
            }
            if (jobInfo.getRunByOrgId() != 0L) {
                context.setOrgId(jobInfo.getRunByOrgId());
            }
            task.execute(context, jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams());
            taskInfo.setStatus(task.isStop() ? TaskInfo.STATUS_ABORTED : TaskInfo.STATUS_COMPLETED);
            if (!task.isStop()) {
                taskInfo.setProgress(100);
            }
        } catch (Exception ex) {
            logger.error("job " + jobInfo.getId() + " failed", ex);
            taskInfo.setStatus(TaskInfo.STATUS_FAILED);
            taskInfo.setFailureReason(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        } finally {
            context.setCurrUserId(userId);
            context.setOrgId(orgId);
        }
        show(view, "jobEnd " + caption + " " + taskInfo.getStatus()
                + (taskInfo.getFailureReason() == null ? "" : " " + taskInfo.getFailureReason()));

        CloseCallBack closeCallBack = jobFormInfo.getCloseCallBack();
        AbstractFormPlugin plugin = closeCallBack == null ? null : findPlugin(closeCallBack, view);
        if (plugin != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            returnData.put("taskId", taskInfo.getId());
            returnData.put("jobId", jobInfo.getId());
            plugin.closedCallBack(new ClosedCallBackEvent(view, closeCallBack.getActionId(), returnData));
        }
        return taskInfo.getId();
    }

    /** The callback's plug-in object, else the view's plug-in of the callback's class name. */
    private static AbstractFormPlugin findPlugin(CloseCallBack closeCallBack, IFormView view) {
        if (closeCallBack.getPlugin() instanceof AbstractFormPlugin) {
            return (AbstractFormPlugin) closeCallBack.getPlugin();
        }
        if (view != null && view.getPlugIns() != null) {
            for (AbstractFormPlugin plugin : view.getPlugIns()) {
                if (plugin.getClass().getName().equals(closeCallBack.getClassName())) {
                    return plugin;
                }
            }
        }
        return null;
    }

    private static void show(IFormView view, String line) {
        IClientViewProxy proxy = view == null ? null : view.getService(IClientViewProxy.class);
        if (proxy != null) {
            proxy.addAction(line);
        } else {
            logger.info(line);
        }
    }
}

// Stands in for the platform's AbstractTask: the base of a job's task; it feeds back progress and can be stopped.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private TaskInfo taskInfo = new TaskInfo();
    private Consumer<TaskInfo> progressListener;
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Binds the task to its run's state and to whoever hears its progress (set by the dispatcher). */
    public void bind(TaskInfo taskInfo, Consumer<TaskInfo> progressListener) {
        this.taskInfo = taskInfo;
        this.progressListener = progressListener;
    }

    public void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(Math.max(0, Math.min(100, progress)));
        taskInfo.setDesc(desc);
        if (customData != null) {
            taskInfo.getData().putAll(customData);
        }
        if (progressListener != null) {
            progressListener.accept(taskInfo);
        }
    }

    public boolean isStop() {
        return stopped;
    }
}

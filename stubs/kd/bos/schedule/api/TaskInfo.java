// Stands in for the platform's TaskInfo: the state of one run of a job (status, progress, custom data, failure).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class TaskInfo {

    public static final String STATUS_RUNNING = "RUNNING";
    public static final String STATUS_COMPLETED = "COMPLETED";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_ABORTED = "ABORTED";

    private String id;
    private String jobId;
    private String status = STATUS_RUNNING;
    private int progress;
    private String desc;
    private Map<String, Object> data = new HashMap<>();
    private String failureReason;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** 0 to 100. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** Custom data the task fed back. */
    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public boolean isTaskEnd() {
        return !STATUS_RUNNING.equals(status);
    }

    public boolean isSuccess() {
        return STATUS_COMPLETED.equals(status);
    }
}

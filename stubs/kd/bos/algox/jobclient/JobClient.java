// Stands in for the platform's JobClient: keeps the calculation jobs known to this process by id.
package kd.bos.algox.jobclient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JobClient {

    /** Job id -> state ("RUNNING", "SUCCESS", "FAILED"). */
    private final Map<String, String> jobs = new ConcurrentHashMap<>();

    JobClient() {
    }

    public boolean checkJobExists(String jobId) {
        // a job is known when run here or when its instance is kept in the job-instance table
        return jobId != null && (jobs.containsKey(jobId) || kd.bos.servicehelper.QueryServiceHelper.exists("cbs_algox_jobinst",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("jobid", "=", jobId)}));
    }
}

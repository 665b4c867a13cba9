// Stands in for the platform's JobClient: tells whether a calculation job is known by its id.
package kd.bos.algox.jobclient;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class JobClient {

    JobClient() {
    }

    /** A job is known when its instance is kept in the job-instance table (cbs_algox_jobinst). */
    public boolean checkJobExists(String jobId) {
        return jobId != null && QueryServiceHelper.exists("cbs_algox_jobinst", new QFilter[]{new QFilter("jobid", "=", jobId)});
    }
}

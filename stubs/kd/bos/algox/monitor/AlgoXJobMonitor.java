// Stands in for the platform's AlgoXJobMonitor: gives the address of a calculation job's detail page on this server.
package kd.bos.algox.monitor;

import kd.bos.url.UrlService;

public class AlgoXJobMonitor {

    AlgoXJobMonitor() {
    }

    public String getJobDetailUrl(String jobId) {
        return UrlService.getDomainContextUrl() + "/algox/jobdetail.html?jobId=" + jobId;
    }
}

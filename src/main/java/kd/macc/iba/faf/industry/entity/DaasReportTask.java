/*
 * A sync task for the financial report item data of one listed company in one analysis period, with
 * the paths of the reports to fetch from the external service. IndustryFetchData builds it and
 * DaasAdapter's report processor and handler run it.
 */
package kd.macc.iba.faf.industry.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 上市公司财务报表项目数据同步任务，reportPaths 为要取数的报表（外部服务路径）
 */
public class DaasReportTask extends DaasTask {

    private List<String> reportPaths = new ArrayList<>(3);

    public List<String> getReportPaths() {
        return reportPaths;
    }

    public void setReportPaths(List<String> reportPaths) {
        this.reportPaths = reportPaths;
    }
}

/*
 * Retries a failed industry data sync from its sync log: it rebuilds the tasks for the logged dates
 * and companies, as report data or industry indicator data depending on the logged sync, and runs
 * them again without skipping existing data. SyncLogListPlugin calls it.
 */
package kd.macc.iba.faf.industry;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.industry.entity.DaasIndTask;
import kd.macc.iba.faf.industry.entity.DaasReportTask;
import kd.macc.iba.faf.industry.entity.SyncLog;
import kd.macc.iba.faf.industry.service.DaasAdapter;

/**
 * 同步重试：按同步日志重新生成任务并批量执行。界面名称为“上市公司报表项目数据同步”的重试报表数据，
 * 其余重试行业财务指标数据。重试不跳过已存在数据的任务。
 */
public class SyncLogFetchData {

    private static final Log log = LogFactory.getLog(SyncLogFetchData.class);

    /**
     * Passed to maxRetries, so each task gets up to four fetch attempts (attempt 0 to 3) before
     * its failure is logged.
     */
    private static final int MAX_RETRIES = 3;

    private SyncLogFetchData() {
    }

    public static void fetchData(SyncLog syncLog) {
        // A log counts as report data only when its plugin name equals this loaded text. Any other
        // name, including null, goes to the industry-indicator branch.
        String reportPluginName = ResManager.loadKDString("上市公司报表项目数据同步", "SyncLogListPlugin_1", "macc-iba-formplugin");
        boolean isReport = reportPluginName.equals(syncLog.getPluginName());
        // 同一日期只取一次
        Set<Date> dates = new LinkedHashSet<>(syncLog.getDates());
        try {
            // Each map entry is one industry group and runs as its own batch, one after another. A
            // failure that escapes a batch stops the groups after it.
            for (Map.Entry<String, Set<Long>> entry : syncLog.getCompanyMap().entrySet()) {
                DynamicObject industry = syncLog.getIndustryMap().get(entry.getKey());
                // When the industry is not in industryMap, the map key serves as the industry
                // number and the name stays null.
                String industryNumber = industry == null ? entry.getKey() : industry.getString("number");
                String industryName = industry == null ? null : industry.getString("name");
                List<Long> companyIds = new ArrayList<>(entry.getValue());
                if (isReport) {
                    List<DaasReportTask> tasks = new ArrayList<>();
                    // Tasks for every date are gathered before the batch runs. A date outside all
                    // analysis periods throws from getPeriod before anything of this group is
                    // fetched.
                    for (Date date : dates) {
                        tasks.addAll(IndustryFetchData.fetchReportData(date, companyIds, industry, industryNumber,
                                industryName, syncLog.getPluginName()));
                    }
                    // A null keySet means no task is skipped, so existing data for the same period
                    // and company is replaced. The new objects only serve as templates for their
                    // entity names.
                    new GenericBatchProcessor.Builder<DaasReportTask, JSONObject>()
                            .taskProcessor(new DaasAdapter.ReportProcessor())
                            .resultHandler(new DaasAdapter.ReportResultHandler())
                            .maxRetries(MAX_RETRIES).build()
                            .executeBatch(tasks, null, BusinessDataServiceHelper.newDynamicObject("iba_ind_report_data"),
                                    BusinessDataServiceHelper.newDynamicObject("iba_sync_log"));
                } else {
                    List<DaasIndTask> tasks = new ArrayList<>();
                    for (Date date : dates) {
                        tasks.addAll(IndustryFetchData.fetchIndData(date, companyIds, industry, industryNumber,
                                industryName, syncLog.getPluginName()));
                    }
                    new GenericBatchProcessor.Builder<DaasIndTask, JSONObject>()
                            .taskProcessor(new DaasAdapter.DaasProcessor())
                            .resultHandler(new DaasAdapter.DaasResultHandler())
                            .maxRetries(MAX_RETRIES).build()
                            .executeBatch(tasks, null, BusinessDataServiceHelper.newDynamicObject("iba_ind_sync_data"),
                                    BusinessDataServiceHelper.newDynamicObject("iba_sync_log"));
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            log.error("sync log retry failed", e);
            // Only checked exceptions reach here, such as an interrupt while executeBatch waits on
            // a result. They are wrapped so the method need not declare them.
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // Runs after all groups, whether they ended normally or not. Each executeBatch has
            // already released its pool, and shutdownAll still returns without shutting down while
            // any other batch holds one.
            ThreadPoolManager.shutdownAll();
        }
    }
}

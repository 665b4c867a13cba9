/*
 * Synchronises industry report data for the given dates, listed companies and periods. First it
 * collects the period and company pairs that already exist in t_iba_ind_report_data. It then
 * fetches report tasks once per date through IndustryFetchData, tagging them with the industry's
 * number and name and this form's metadata name. The tasks, the existing keys and two blank
 * records go to a GenericBatchProcessor, which retries up to three times. Report objects come from
 * DaasAdapter.ReportProcessor and results go to DaasAdapter.ReportResultHandler.
 */
package kd.macc.iba.basesevice.industry;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.industry.GenericBatchProcessor;
import kd.macc.iba.faf.industry.IndustryFetchData;
import kd.macc.iba.faf.industry.entity.DaasReportTask;
import kd.macc.iba.faf.industry.service.DaasAdapter;

/**
 * Description 报表数据同步
 */
public class ReportSyncDataPlugin extends BaseSyncDataPlugin<DaasReportTask> implements BeforeF7SelectListener {

    @Override
    protected void processSyncData(List<Date> dates, List<Long> companyIds, List<Long> periodIds, DynamicObject industry) throws Exception {
        // 如果已经存在数据的直接过滤，报表数据重复即不同步逻辑
        Set<String> keySet = queryByFilter(periodIds, companyIds, "t_iba_ind_report_data");

        String industryNum = industry.getString("number");
        String industryName = industry.getString("name");
        // The plugin name is taken from the runtime form metadata, looked up by the id of this
        // model's entity name, and then passed on with every fetch.
        MainEntityType mainType = getModel().getDataEntityType();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        String pluginName = formMeta.getName().toString();
        List<DaasReportTask> tasks = new ArrayList<>();

        // One fetch call runs per date, and the results are joined into a single task list.
        for (Date date : dates) {

            // 调用外部服务
            tasks.addAll(IndustryFetchData.fetchReportData(date, companyIds, industry,industryNum,industryName,pluginName));
        }


        // These blank iba_ind_report_data and iba_sync_log objects are handed to the processor
        // with the tasks.
        DynamicObject synData = BusinessDataServiceHelper.newDynamicObject("iba_ind_report_data");
        DynamicObject logBill = BusinessDataServiceHelper.newDynamicObject("iba_sync_log");

        // 批量处理
        GenericBatchProcessor<DaasReportTask, JSONObject> processor = new GenericBatchProcessor.Builder<DaasReportTask, JSONObject>()
                .taskProcessor(new DaasAdapter.ReportProcessor())
                .resultHandler(new DaasAdapter.ReportResultHandler())
                .maxRetries(3)
                .build();
        processor.executeBatch(tasks, keySet, synData, logBill);
    }

    private Set<String> queryByFilter(final List<Long> periodIds, final List<Long> companyIds, String tableName) {
        // The list's text form has its brackets stripped to produce comma-separated ids. Example:
        // [3, 7] becomes "3, 7".
        String periodStr = periodIds.toString().replace("[", "").replace("]", "");
        String companyStr = companyIds.toString().replace("[", "").replace("]", "");
        String sql = String.format(
                "SELECT fperiod, flisted_company FROM %s " +
                        "WHERE fperiod IN (%s) AND flisted_company IN (%s) " +
                        "GROUP BY fperiod, flisted_company",
                tableName, periodStr, companyStr
        );
        // 使用数据库连接路由（可配置DBRoute）
        return DB.query(DBRoute.of("fias"), sql, rs -> {
            // 初始化集合的初始容量，避免频繁扩容
            int initialCapacity = (int) (periodIds.size() * companyIds.size() / 0.75) + 1;
            Set<String> keys = new HashSet<>(initialCapacity);

            // 遍历所有记录
            while (rs.next()) {
                // Each key is the period id and company id joined by an underscore. Example:
                // period 100 and company 200 give "100_200".
                keys.add(rs.getLong("fperiod") + "_" + rs.getLong("flisted_company"));
            }
            return keys;
        });
    }
}

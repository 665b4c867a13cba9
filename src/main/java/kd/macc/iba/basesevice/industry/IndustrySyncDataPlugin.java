/*
 * Runs an industry data sync for the chosen industry, dates, companies and periods. It first
 * collects the period-and-company pairs that already have stored sync data. It then asks
 * IndustryFetchData for tasks for every date and runs them through a GenericBatchProcessor built
 * from the DaasAdapter processor and result handler. That processor also receives the existing-key
 * set, new sync-data and log objects, and up to three retries.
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
import kd.macc.iba.faf.industry.entity.DaasIndTask;
import kd.macc.iba.faf.industry.service.DaasAdapter;

/**
 * 功能：行业同步数据处理
 * 作用：执行同步数据，附表任务
 */
public class IndustrySyncDataPlugin extends BaseSyncDataPlugin<DaasIndTask> implements BeforeF7SelectListener {

    //同步数据
    @Override
    protected void processSyncData(List<Date> dates, List<Long> companyIds, List<Long> periodIds, DynamicObject industry) throws Exception {
        // 1. 查询已存在的 期间+公司 数据
        Set<String> keySet = queryByFilter(periodIds, companyIds, "t_iba_ind_sync_data_index");

        // 2. 行业编码 行业名称
        String indNum = industry.getString("number");
        // The industry's number and name are passed into every fetched task.
        String indName = industry.getString("name");
        //  界面名称处理
        MainEntityType dataEntityType = getModel().getDataEntityType();
        // The form metadata is read through the model's entity name, so the form's display name
        // can be recorded as the source of each task.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(dataEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
        String pluginName = formMeta.getName().toString();
        // 3. 封装任务对象 集合
        List<DaasIndTask> daasIndTasks = new ArrayList<>();
        // Tasks are fetched once per date, in the order of the dates list, and gathered into one
        // batch.
        for (Date date : dates) {
            daasIndTasks.addAll(IndustryFetchData.fetchIndData(date, companyIds, industry, indNum, indName, pluginName));
        }
        // 后置处理数据
        DynamicObject synData = BusinessDataServiceHelper.newDynamicObject("iba_ind_sync_data");
        DynamicObject logBill = BusinessDataServiceHelper.newDynamicObject("iba_sync_log");
        // maxRetries(3) sets the processor's retry limit for the tasks.
        GenericBatchProcessor<DaasIndTask, JSONObject> daasIndBatchProcessor = new GenericBatchProcessor.Builder<DaasIndTask, JSONObject>()
                .taskProcessor(new DaasAdapter.DaasProcessor())
                .resultHandler(new DaasAdapter.DaasResultHandler())
                .maxRetries(3)
                .build();
        // 4. 批量执行任务
        daasIndBatchProcessor.executeBatch(daasIndTasks, keySet, synData, logBill);
    }

    /*
     * 查询 期间+公司 已经存在的数据，用于过滤
     * @param periodIds  ：期间id 集合
     * @param companyIds ：公司id 集合
     * @param tableName  ：查询的表名
     * @return 已存在数据的 期间id_公司id 集合
     */
    private Set<String> queryByFilter(List<Long> periodIds, List<Long> companyIds, String tableName) {
        // Stripping the brackets from List.toString turns [1, 2] into "1, 2" for the SQL IN list.
        String periodStr = periodIds.toString().replace("[", "").replace("]", "");
        String companyStr = companyIds.toString().replace("[", "").replace("]", "");
        String sql = "SELECT fperiod, flisted_company FROM " + tableName + " WHERE fperiod IN (" + periodStr + ") AND flisted_company IN (" + companyStr + ") GROUP BY fperiod, flisted_company";
        return DB.query(DBRoute.of("fias"), sql, rs -> {
            // The set is sized for every possible pair at the default load factor. For example, 2
            // periods and 3 companies give (int)(6 / 0.75) + 1 = 9.
            int initialCapacity = (int) ((double) periodIds.size() * companyIds.size() / 0.75F) + 1;
            Set<String> keys = new HashSet<>(initialCapacity);

            while (rs.next()) {
                // Keys take the form periodId_companyId. For example, period 5 and company 7 give
                // "5_7". GROUP BY yields each pair once.
                keys.add(rs.getLong("fperiod") + "_" + rs.getLong("flisted_company"));
            }
            return keys;
        });
    }
}

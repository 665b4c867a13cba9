/*
 * Connects the industry data sync to the external service: its processors fetch a company's
 * industry indicators or report item data for a date, and its result handlers replace the company's
 * old data for that period and write one sync log per company, period and screen (success, or
 * failure when the fetch failed or found no data). GenericBatchProcessor runs them.
 */
package kd.macc.iba.faf.industry.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.industry.GenericBatchProcessor;
import kd.macc.iba.faf.industry.IndustryUtil;
import kd.macc.iba.faf.industry.entity.DaasIndTask;
import kd.macc.iba.faf.industry.entity.DaasReportTask;
import kd.macc.iba.faf.industry.entity.DaasTask;

/**
 * 行业数据服务适配：取数处理器与结果处理器。
 * 行业财务指标一个值一行存入 iba_ind_sync_data（指标 iba_ind_sync_index），报表项目一个值一行存入
 * iba_ind_report_data（报表项目 iba_company_report）；同一公司同一期间的旧数据先删后存。
 * 每个任务在 iba_sync_log 中有一条日志（公司编码、期间、界面名称相同者复用）：status_log 0 成功，2 失败
 * （取数出错或没有数据）。
 */
public class DaasAdapter {

    private static final Log log = LogFactory.getLog(DaasAdapter.class);

    public static final String STATUS_SUCCESS = "0";
    public static final String STATUS_RUNNING = "1";
    public static final String STATUS_FAIL = "2";

    /**
     * Format of the date sent as the date parameter and shown in the no-data message.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private DaasAdapter() {
    }

    /**
     * Builds a new map on each call, so ReportProcessor can add its report entry without affecting
     * other calls. A new SimpleDateFormat per call avoids sharing that non-thread-safe class
     * across the pool threads that run processors.
     */
    private static Map<String, Object> taskParams(DaasTask task) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("thscode", task.getCompanyNumber());
        params.put("date", new SimpleDateFormat(DATE_PATTERN).format(task.getDate()));
        return params;
    }

    /**
     * 行业财务指标取数：{"data": [{index_code, index_name, value}]}
     */
    public static class DaasProcessor implements GenericBatchProcessor.TaskProcessor<DaasIndTask, JSONObject> {
        @Override
        public JSONObject process(DaasIndTask task) {
            // Reads from page 0 in pages of 200 until a short page. For example, 450 rows take
            // pages of 200, 200 and 50, and the loop ends on the 50.
            JSONObject result = IndustryUtil.queryAll(IndustryUtil.PATH_IND_INDEX, taskParams(task), 0, 200);
            // Only the data array is kept; the total from queryAll is dropped.
            JSONObject data = new JSONObject();
            data.put("data", result.getJSONArray("data"));
            return data;
        }
    }

    /**
     * 报表项目取数：报表路径 -> [{item_code, item_name, value}]
     */
    public static class ReportProcessor implements GenericBatchProcessor.TaskProcessor<DaasReportTask, JSONObject> {
        @Override
        public JSONObject process(DaasReportTask task) {
            JSONObject data = new JSONObject();
            // Makes one query per report path and stores it under the path as key. If any query
            // throws, the whole task fails and a retry fetches every path again.
            for (String path : task.getReportPaths()) {
                Map<String, Object> params = taskParams(task);
                params.put("report", path);
                data.put(path, IndustryUtil.queryAll(IndustryUtil.PATH_REPORT_DATA, params, 0, 200).getJSONArray("data"));
            }
            return data;
        }
    }

    /**
     * 保存行业财务指标数据
     */
    public static class DaasResultHandler implements GenericBatchProcessor.ResultHandler<DaasIndTask, JSONObject> {
        @Override
        public void handle(DaasIndTask task, JSONObject result, DynamicObject synData, DynamicObject logBill) {
            // The synData template is used only for its entity name, which names the rows saved.
            String entity = synData.getDataEntityType().getName();
            JSONArray items = result.getJSONArray("data");
            List<DynamicObject> rows = new ArrayList<>(items.size());
            // Context loads the company and period once, and every row of the task shares them.
            Context context = new Context(task);
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Indicators are matched by code and created when missing, so the first sync of a
                // new code also adds it to iba_ind_sync_index.
                DynamicObject index = getOrCreateItem("iba_ind_sync_index", item.getString("index_code"),
                        item.getString("index_name"), null);
                DynamicObject row = context.newRow(entity);
                row.set("index", index);
                // Values that are blank or not numeric are stored as null rather than failing the
                // task.
                row.set("value", toDecimal(item.get("value")));
                rows.add(row);
            }
            // The check comes before replace, so an empty fetch throws a business error that the
            // batch processor catches and sends to handleFailure. The company's old data for the
            // period stays in place.
            requireData(task, rows);
            context.replace(entity, "t_iba_ind_sync_data_index", rows);
            // The success log records how many value rows were saved.
            writeLog(task, logBill, STATUS_SUCCESS, rows.size(), null);
        }

        @Override
        public void handleFailure(DaasIndTask task, Throwable error, DynamicObject logBill) {
            // Failure logs carry a count of 0 and the error message.
            writeLog(task, logBill, STATUS_FAIL, 0, error);
        }
    }

    /**
     * 保存报表项目数据
     */
    public static class ReportResultHandler implements GenericBatchProcessor.ResultHandler<DaasReportTask, JSONObject> {
        @Override
        public void handle(DaasReportTask task, JSONObject result, DynamicObject synData, DynamicObject logBill) {
            String entity = synData.getDataEntityType().getName();
            List<DynamicObject> rows = new ArrayList<>(16);
            Context context = new Context(task);
            // Keys are the report paths set by ReportProcessor. Rows of all reports of the task
            // are gathered and replaced together.
            for (String path : result.keySet()) {
                JSONArray items = result.getJSONArray(path);
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // The path is passed as the type, so a report item created here records which
                    // report it came from. An existing item keeps its stored type.
                    DynamicObject reportItem = getOrCreateItem("iba_company_report", item.getString("item_code"),
                            item.getString("item_name"), path);
                    DynamicObject row = context.newRow(entity);
                    row.set("report_item", reportItem);
                    row.set("report_type", path);
                    row.set("value", toDecimal(item.get("value")));
                    rows.add(row);
                }
            }
            requireData(task, rows);
            context.replace(entity, "t_iba_ind_report_data", rows);
            writeLog(task, logBill, STATUS_SUCCESS, rows.size(), null);
        }

        @Override
        public void handleFailure(DaasReportTask task, Throwable error, DynamicObject logBill) {
            writeLog(task, logBill, STATUS_FAIL, 0, error);
        }
    }

    /**
     * 一个任务的公司、期间、行业基础资料
     */
    private static class Context {
        private final DaasTask task;
        private final DynamicObject company;
        private final DynamicObject period;

        /**
         * Both are read through the cache by id, once per task.
         */
        Context(DaasTask task) {
            this.task = task;
            this.company = BusinessDataServiceHelper.loadSingleFromCache(task.getCompanyId(), "iba_listed_company");
            this.period = BusinessDataServiceHelper.loadSingleFromCache(task.getPeriodId(), "iba_analysisperiod");
        }

        DynamicObject newRow(String entity) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("listed_company", company);
            row.set("period", period);
            row.set("industry", task.getIndustry());
            row.set("industry_number", task.getIndustryNumber());
            row.set("industry_name", task.getIndustryName());
            row.set("syncdate", new Date());
            return row;
        }

        /**
         * 存入实体，并写入已同步数据表（table：期间 fperiod、公司 flisted_company，同步时按其过滤已存在的数据）
         */
        void replace(String entity, String table, List<DynamicObject> rows) {
            // Deletes first, so a rerun for the same period and company replaces its data instead
            // of adding to it.
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("period.id", "=", task.getPeriodId()),
                    new QFilter("listed_company.id", "=", task.getCompanyId())});
            // Clears the matching rows of the synced-data table so it agrees with the entity after
            // the save below.
            DB.update(DBRoute.of("fias"), "DELETE FROM " + table + " WHERE fperiod = ? AND flisted_company = ?",
                    new Object[]{task.getPeriodId(), task.getCompanyId()});
            if (!rows.isEmpty()) {
                // The insert reads each row's primary key, so it runs only after the save.
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
                List<Object[]> params = new ArrayList<>(rows.size());
                for (DynamicObject row : rows) {
                    params.add(new Object[]{row.getPkValue(), task.getPeriodId(), task.getCompanyId()});
                }
                // One synced-data row per saved row links its id to the period and company.
                DB.executeBatch(DBRoute.of("fias"), "INSERT INTO " + table + " (fid, fperiod, flisted_company) VALUES (?, ?, ?)", params);
            }
        }
    }

    /**
     * 外部服务没有该公司该期间的数据时按失败处理，留待重试
     */
    private static void requireData(DaasTask task, List<DynamicObject> rows) {
        // The message names the company number and the task date in yyyy-MM-dd form.
        if (rows.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("行业数据服务没有上市公司%1$s在%2$s的数据。",
                    "DaasAdapter_0", "macc-iba-business"), task.getCompanyNumber(),
                    new SimpleDateFormat(DATE_PATTERN).format(task.getDate())));
        }
    }

    /**
     * Synchronized on the class, so one lookup-and-save runs at a time in this JVM and two callers
     * cannot both miss the same number and create it twice. A missing name falls back to the
     * number.
     */
    private static synchronized DynamicObject getOrCreateItem(String entity, String number, String name, String type) {
        DynamicObject item = BusinessDataServiceHelper.loadSingle(entity, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
        if (item != null) {
            return item;
        }
        // New items are saved with status C and enable 1. An existing item is returned as loaded,
        // without these fields changed.
        item = BusinessDataServiceHelper.newDynamicObject(entity);
        item.set("number", number);
        item.set("name", name == null ? number : name);
        item.set("status", "C");
        item.set("enable", "1");
        if (type != null) {
            item.set("report_type", type);
        }
        SaveServiceHelper.save(new DynamicObject[]{item});
        return item;
    }

    private static BigDecimal toDecimal(Object value) {
        // For example, " 12.50 " gives 12.50, while "N/A" or a blank value gives null. Numeric
        // objects go through their string form.
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 写同步日志，同一公司、期间、界面的日志复用
     */
    private static void writeLog(DaasTask task, DynamicObject logBill, String status, int count, Throwable error) {
        String entity = logBill.getDataEntityType().getName();
        // A log is keyed by company number, screen name and period id, so repeated syncs and
        // retries update one record instead of adding new ones.
        DynamicObject logDy = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{
                new QFilter("number", "=", task.getCompanyNumber()), new QFilter("run_page", "=", task.getPluginName()),
                new QFilter("period.id", "=", task.getPeriodId())});
        if (logDy == null) {
            // Identifying fields are set only on a new log. Industry, status, time, count and
            // message below are overwritten on every write, so a successful retry turns a failed
            // log into a success.
            logDy = BusinessDataServiceHelper.newDynamicObject(entity);
            logDy.set("number", task.getCompanyNumber());
            logDy.set("name", task.getCompanyName());
            logDy.set("run_page", task.getPluginName());
            logDy.set("period", BusinessDataServiceHelper.loadSingleFromCache(task.getPeriodId(), "iba_analysisperiod"));
        }
        logDy.set("industry", task.getIndustry());
        logDy.set("status_log", status);
        logDy.set("sync_time", new Date());
        logDy.set("datacount", count);
        // With no error the message is blank. An error whose message is null is stored as the text
        // "null".
        String message = error == null ? "" : String.valueOf(error.getMessage());
        // Longer messages are cut to 255 characters; a 300-character message keeps its first 255.
        logDy.set("message", message.length() > 255 ? message.substring(0, 255) : message);
        SaveServiceHelper.save(new DynamicObject[]{logDy});
        // Only failures are also written to the server log.
        if (error != null) {
            log.error("industry sync failed: " + task + ", " + message);
        }
    }
}

/*
 * Reruns failed sync jobs from the sync log list when the restart operation is used. It loads the
 * selected logs and refuses the whole operation if any of them has status 0 or 1. Otherwise each
 * log is sorted into one of two holders, depending on whether its run_page equals the report sync
 * label. Along the way it collects company ids per industry number, the industry records, the
 * period start dates and the period ids. Each non-empty holder then becomes one SyncLog passed to
 * SyncLogFetchData, with the indicator sync first and the report sync second.
 */
package kd.macc.iba.basesevice.industry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.industry.SyncLogFetchData;
import kd.macc.iba.faf.industry.entity.SyncLog;

/**
 * 同步重试处理插件
 * 支持对同步失败的任务进行重试操作
 */
public class SyncLogListPlugin extends AbstractListPlugin {
    // 重试操作关键字
    private static final String OPERATE_RESTART = "restart";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (OPERATE_RESTART.equals(operateKey)) {
            // 获取列表选中数据，根据选中数据触发某些操作，比如哪些参数
            IListView view = (IListView) getView();
            List<Long> ids = new ArrayList<>(0);
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            for (Object primaryKeyValue : selectedRows.getPrimaryKeyValues()) {
                // The cast assumes the list's primary keys are Long values.
                ids.add((Long) primaryKeyValue);
            }
            //校验重试数据是否成功
            Map<Object, DynamicObject> syncLogMap = BusinessDataServiceHelper.loadFromCache(
                    "iba_sync_log",
                    new QFilter[]{new QFilter("id", "in", ids)}
            );
            // One blocked log throws before anything is grouped or fetched, so nothing is retried.
            for (DynamicObject log : syncLogMap.values()) {
                String status = log.getString("status_log");
                if ("0".equals(status) || "1".equals(status)) {
                    throw new KDBizException(ResManager.loadKDString(
                            "数据“同步成功”或“同步中”，不支持重试。", "SyncLogListPlugin_0", "macc-iba-formplugin"));

                }
            }


            // The holder name serves both as the plugin name sent with the fetch and as the text
            // compared against each log's run_page.
            SyncLogHolder reportSync = new SyncLogHolder(
                    ResManager.loadKDString("上市公司报表项目数据同步", "SyncLogListPlugin_1", "macc-iba-formplugin")
            );
            SyncLogHolder indicatorSync = new SyncLogHolder(
                    ResManager.loadKDString("上市公司财务指标同步", "SyncLogListPlugin_2", "macc-iba-formplugin")
            );

            processSyncLogs(syncLogMap.values(), reportSync, indicatorSync);
            // The indicator group is fetched before the report group; an empty group is skipped.
            executeSyncTask(indicatorSync);
            executeSyncTask(reportSync);
        }
    }

    /**
     * 处理同步记录，按任务类型分组
     */
    private void processSyncLogs(
            Collection<DynamicObject> syncLogs,
            SyncLogHolder reportSync,
            SyncLogHolder indicatorSync) {
        for (DynamicObject log : syncLogs) {
            String runPage = log.getString("run_page");//插件名字
            String companyNumber = log.getString("number");// 上市公司编号
            DynamicObject company = getCompanyByNumber(companyNumber);
            // A missing company throws and ends the restart. The industry record is not checked
            // and may be stored as null.
            DynamicObject industryData = getIndustryData(company.getString("industry_number"));

            DynamicObject period = log.getDynamicObject("period");
            // When the period has no start date, the current time is used in its place.
            Date periodDate = period.getDate("startdate") != null ? period.getDate("startdate") : new Date();
            Long periodId = (Long) period.getPkValue();

            //添加到相关holder
            SyncLogHolder target = reportSync.getPluginName().equals(runPage) ? reportSync : indicatorSync;
            target.addCompany(company, industryData, periodDate, periodId);
        }
    }

    /**
     * 根据公司编码查询公司信息
     */
    private DynamicObject getCompanyByNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        // Reads only id, number and industry_number, which is all that grouping and addCompany
        // use.
        DynamicObject company = QueryServiceHelper.queryOne(
                "iba_listed_company",
                "id, number, industry_number",
                new QFilter[]{filter}
        );
        if (company == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "公司数据不存在，请联系管理员。", "SyncLogListPlugin_3", "macc-iba-formplugin"
            ));
        }
        return company;
    }

    /**
     * 查询行业数据
     */
    private DynamicObject getIndustryData(String industryNumber) {
        return QueryServiceHelper.queryOne(
                "iba_sywg_industry",
                "id, number, name",
                new QFilter[]{new QFilter("number", "=", industryNumber)}
        );
    }

    /**
     * 执行同步任务
     */
    private void executeSyncTask(SyncLogHolder holder) {
        if (holder.isEmpty()) {
            return;
        }
        SyncLog syncLog = new SyncLog();
        // The holder's own collections are passed directly, not copied.
        syncLog.setCompanyMap(holder.companyMap);
        syncLog.setDates(holder.dates);
        syncLog.setIndustryMap(holder.industries);
        syncLog.setPluginName(holder.pluginName);
        syncLog.setPeriodIds(holder.periodIds);
        SyncLogFetchData.fetchData(syncLog);
    }

    /**
     * 同步日志数据持有者
     * 用于按任务类型聚合数据
     */
    private static class SyncLogHolder {
        final String pluginName;
        final List<Date> dates = new ArrayList<>();
        /**
         * Keyed by industry number. The set removes duplicate company ids, so a company appears
         * once per industry however many of its logs are retried.
         */
        final Map<String, Set<Long>> companyMap = new HashMap<>();//key行业编码
        final Map<String, DynamicObject> industries = new HashMap<>();//行业
        final Set<Long> periodIds = new HashSet<>();

        SyncLogHolder(String pluginName) {
            this.pluginName = pluginName;
        }

        /**
         * 添加公司及相关信息
         */
        void addCompany(DynamicObject company, DynamicObject industryData,
                        Date periodDate, Long periodId) {
            Long companyId = company.getLong("id");
            String industryNumber = company.getString("industry_number");

            // Example: two logs for the same company in the same period leave the company map with
            // one industry holding one id, two dates and one period id.
            companyMap.computeIfAbsent(industryNumber, k -> new HashSet<>())
                    .add(companyId);

            // The first industry record stored for a number is kept, and later ones are ignored.
            industries.putIfAbsent(industryNumber, industryData);
            // The dates list keeps one entry per log, duplicates included, while periodIds
            // collapses repeats.
            dates.add(periodDate);
            periodIds.add(periodId);
        }

        /**
         * 检查是否为空
         */
        boolean isEmpty() {
            // addCompany fills all three collections together, so in practice they are empty or
            // non-empty as a group.
            return companyMap.isEmpty() ||
                    dates.isEmpty() ||
                    periodIds.isEmpty();
        }

        /**
         * 获取插件名称
         */
        String getPluginName() {
            return pluginName;
        }
    }
}

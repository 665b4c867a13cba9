/*
 * Builds the industry data sync tasks: it finds the analysis period that holds the chosen date and
 * makes one task per listed company, either for the industry financial indicators or for the
 * company's financial reports. The sync plug-ins and the sync-log retry call it.
 */
package kd.macc.iba.faf.industry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.enums.FAFDaaSIndPathEnums;
import kd.macc.iba.faf.industry.entity.DaasIndTask;
import kd.macc.iba.faf.industry.entity.DaasReportTask;
import kd.macc.iba.faf.industry.entity.DaasTask;

/**
 * 构造行业数据同步任务：按期间日期找到分析期间，为每个上市公司生成一个任务
 */
public class IndustryFetchData {

    /**
     * Entities read here: analysis periods by getPeriod, and listed companies by loadCompanies,
     * which supplies the id, number and name that fill copies into each task.
     */
    private static final String PERIOD_ENTITY = "iba_analysisperiod";
    private static final String COMPANY_ENTITY = "iba_listed_company";

    private IndustryFetchData() {
    }

    /**
     * 申万行业财务指标同步任务
     */
    public static List<DaasIndTask> fetchIndData(Date date, Collection<Long> companyIds, DynamicObject industry,
                                                 String industryNumber, String industryName, String pluginName) {
        // There is one task per company row actually loaded, so ids with no matching company yield
        // no task and the list can be shorter than companyIds. The period is resolved once and
        // shared by every task of the call.
        List<DaasIndTask> tasks = new ArrayList<>(companyIds.size());
        // getPeriod throws a business error when the date lies in no non-adjusting period, so no
        // tasks are built in that case.
        DynamicObject period = getPeriod(date);
        for (DynamicObject company : loadCompanies(companyIds)) {
            DaasIndTask task = new DaasIndTask();
            fill(task, date, period, company, industry, industryNumber, industryName, pluginName);
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * 上市公司财务报表项目数据同步任务，每个任务取全部报表（FAFDaaSIndPathEnums）
     */
    public static List<DaasReportTask> fetchReportData(Date date, Collection<Long> companyIds, DynamicObject industry,
                                                       String industryNumber, String industryName, String pluginName) {
        List<DaasReportTask> tasks = new ArrayList<>(companyIds.size());
        DynamicObject period = getPeriod(date);
        // The paths are the bridge descriptions of all FAFDaaSIndPathEnums constants, computed
        // once per call. Each task then receives its own copy, so changing one task's path list
        // leaves the others untouched.
        List<String> paths = Arrays.stream(FAFDaaSIndPathEnums.values())
                .map(FAFDaaSIndPathEnums::getBridgeDescription).collect(Collectors.toList());
        for (DynamicObject company : loadCompanies(companyIds)) {
            DaasReportTask task = new DaasReportTask();
            fill(task, date, period, company, industry, industryNumber, industryName, pluginName);
            task.setReportPaths(new ArrayList<>(paths));
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Copies the fields shared by both task kinds. periodId and companyId form the task key that
     * the batch processor checks against existing data to decide whether to skip the task.
     */
    private static void fill(DaasTask task, Date date, DynamicObject period, DynamicObject company, DynamicObject industry,
                             String industryNumber, String industryName, String pluginName) {
        task.setDate(date);
        task.setPeriodId(period.getLong("id"));
        task.setCompanyId(company.getLong("id"));
        task.setCompanyNumber(company.getString("number"));
        task.setCompanyName(company.getString("name"));
        task.setIndustry(industry);
        task.setIndustryNumber(industryNumber);
        task.setIndustryName(industryName);
        task.setPluginName(pluginName);
    }

    private static List<DynamicObject> loadCompanies(Collection<Long> companyIds) {
        DynamicObject[] companies = BusinessDataServiceHelper.load(COMPANY_ENTITY, "id,number,name,industry_number",
                new QFilter[]{new QFilter("id", "in", companyIds)});
        return Arrays.asList(companies);
    }

    /**
     * 取日期所在的非调整分析期间，起始日期与日期相同者优先
     */
    public static DynamicObject getPeriod(Date date) {
        // Matches periods with startdate <= date <= enddate whose isadjust is not "1". Both bounds
        // are inclusive, so a date on a period's first or last day still matches.
        QFilter filter = new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">=", date))
                .and(new QFilter("isadjust", "!=", "1"));
        // Sorted by start date descending, so periods[0] is the matching period that starts
        // latest, for example a monthly period inside a quarterly one when the month starts later.
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD_ENTITY, "id,number,name,startdate,enddate,month",
                new QFilter[]{filter}, "startdate desc");
        if (periods.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期%s不在任何分析期间内。", "IndustryFetchData_0",
                    "macc-iba-business"), date));
        }
        // Compares millisecond values, so only a date exactly equal to a stored start matches
        // here. Otherwise the latest-starting period from the sort is returned.
        for (DynamicObject period : periods) {
            Date start = period.getDate("startdate");
            if (start != null && start.getTime() == date.getTime()) {
                return period;
            }
        }
        return periods[0];
    }
}

/*
 * What a retry of the industry data sync needs from the sync log: the listed companies grouped by
 * industry number, the dates, the industries and the name of the screen that started the sync.
 * SyncLogListPlugin fills it for SyncLogFetchData.
 */
package kd.macc.iba.faf.industry.entity;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 同步重试参数：按行业编码分组的上市公司、期间日期、行业和发起同步的界面名称
 */
public class SyncLog {

    private Map<String, Set<Long>> companyMap;
    private List<Date> dates;
    private Map<String, DynamicObject> industryMap;
    private String pluginName;
    private Collection<Long> periodIds;

    public Map<String, Set<Long>> getCompanyMap() {
        return companyMap;
    }

    public void setCompanyMap(Map<String, Set<Long>> companyMap) {
        this.companyMap = companyMap;
    }

    public List<Date> getDates() {
        return dates;
    }

    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    public Map<String, DynamicObject> getIndustryMap() {
        return industryMap;
    }

    public void setIndustryMap(Map<String, DynamicObject> industryMap) {
        this.industryMap = industryMap;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public Collection<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Collection<Long> periodIds) {
        this.periodIds = periodIds;
    }
}

/*
 * Base of the industry data sync tasks: one listed company in one analysis period, with the date,
 * the company's industry and the name of the screen that started the sync. Its key (period id and
 * company id joined by an underscore) is what GenericBatchProcessor checks against existing data.
 */
package kd.macc.iba.faf.industry.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行业数据同步任务：一个上市公司在一个分析期间的取数任务
 */
public abstract class DaasTask {

    private Date date;
    private Long periodId;
    private Long companyId;
    private String companyNumber;
    private String companyName;
    private DynamicObject industry;
    private String industryNumber;
    private String industryName;
    private String pluginName;

    /**
     * 期间id_公司id，与已同步数据的键一致
     */
    public String getKey() {
        return periodId + "_" + companyId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getCompanyNumber() {
        return companyNumber;
    }

    public void setCompanyNumber(String companyNumber) {
        this.companyNumber = companyNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public DynamicObject getIndustry() {
        return industry;
    }

    public void setIndustry(DynamicObject industry) {
        this.industry = industry;
    }

    public String getIndustryNumber() {
        return industryNumber;
    }

    public void setIndustryNumber(String industryNumber) {
        this.industryNumber = industryNumber;
    }

    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + companyNumber + ", " + getKey() + "]";
    }
}

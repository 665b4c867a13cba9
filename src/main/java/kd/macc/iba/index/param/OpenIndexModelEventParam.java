/*
 * Parameters for opening the index model report from the index value tree: the index, the
 * organisation, analysis system and index model, the period or date range, and the filter scheme.
 * OpenIndexModelEventAction receives it from the control and IBAIndexModelRptPlugin reads it.
 */
package kd.macc.iba.index.param;

import java.io.Serializable;
import java.util.Date;

/**
 * 从指标价值树打开指标模型报表的参数：指标（id、name）、组织、分析系统、指标模型、期间或日期范围与过滤方案
 */
public class OpenIndexModelEventParam implements Serializable {

    /**
     * Fixed version id for Java serialization. Adding a field keeps older serialized instances
     * readable, but renaming a field or changing its type does not.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Id and name of the index the report is opened for. Every field is a reference type, so any
     * field never set stays null, never zero.
     */
    private Long id;
    private String name;
    private Long orgId;
    private Long analysisSystemId;
    private Long indexModelId;
    /**
     * The period (periodId with periodFieldNumber) and the date range (startDate, endDate) are
     * held side by side. Nothing in this class requires either to be filled, and every setter
     * accepts null.
     */
    private Long periodId;
    private String periodFieldNumber;
    /**
     * Date is mutable and the getter returns the held object itself, so changing a returned Date
     * changes this parameter too.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Filter scheme text kept exactly as given; this class neither parses nor checks it.
     */
    private String originFilterString;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAnalysisSystemId() {
        return analysisSystemId;
    }

    public void setAnalysisSystemId(Long analysisSystemId) {
        this.analysisSystemId = analysisSystemId;
    }

    public Long getIndexModelId() {
        return indexModelId;
    }

    public void setIndexModelId(Long indexModelId) {
        this.indexModelId = indexModelId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodFieldNumber() {
        return periodFieldNumber;
    }

    public void setPeriodFieldNumber(String periodFieldNumber) {
        this.periodFieldNumber = periodFieldNumber;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getOriginFilterString() {
        return originFilterString;
    }

    public void setOriginFilterString(String originFilterString) {
        this.originFilterString = originFilterString;
    }
}

/*
 * What an index model data sync runs with: the request (page) id its progress is kept under, the
 * index model, the orgs, and the periods (by ids, or by a date range for date-period models).
 */
package kd.macc.iba.faf.bservice.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.macc.iba.faf.fas.enums.IndexModelPeriodType;

public class IndexModelSyncDataExecParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key passed to ExecuteCache.begin; the run's progress, messages and errors are read back
     * under it.
     */
    private String requestId;
    /**
     * Pk of the index model to sync; syncExecute rejects a null one before any other check.
     */
    private Object pkvalue;
    /**
     * Org ids matched with "in" against the org field, both in the source entities and in the
     * index model table; an empty list is rejected.
     */
    private List<Long> orgList = new ArrayList<>();
    private IndexModelPeriodType periodType;
    private List<Long> periodList = new ArrayList<>();
    /**
     * Used only when periodType is DATE; the executor widens the range to whole days, from the
     * start of startDate up to, but not including, the start of the day after endDate.
     */
    private Date startDate;
    private Date endDate;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Object getPkvalue() {
        return pkvalue;
    }

    public void setPkvalue(Object pkvalue) {
        this.pkvalue = pkvalue;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    /**
     * Null becomes an empty list, so the executor's isEmpty checks need no null check.
     */
    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList == null ? new ArrayList<>() : orgList;
    }

    public IndexModelPeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(IndexModelPeriodType periodType) {
        this.periodType = periodType;
    }

    public List<Long> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Long> periodList) {
        this.periodList = periodList == null ? new ArrayList<>() : periodList;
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
}

/*
 * What the data query page opens on: the analysis system and model, the orgs, the period or the
 * date range, and whether it searches at once.
 */
package kd.macc.iba.faf.dataquery.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FAFDataQueryReviewFormPluginDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long analysisSystemId;
    private Long analysisModelId;
    /**
     * Starts as an empty list, so a new instance reports no orgs rather than null; only
     * setOrgIds(null) makes the getter return null.
     */
    private List<Long> orgIds = new ArrayList<>();
    /**
     * The period and the date range are separate fields; nothing here checks that only one of them
     * is set.
     */
    private Long periodId;
    private Date startDate;
    private Date endDate;
    /**
     * Defaults to false, so nothing is searched at once unless this is set.
     */
    private boolean autoSearch;

    public FAFDataQueryReviewFormPluginDTO() {
    }

    /**
     * Sets only the system and model; the orgs stay an empty list, the period and dates stay null
     * and autoSearch stays false.
     */
    public FAFDataQueryReviewFormPluginDTO(Long analysisSystemId, Long analysisModelId) {
        this.analysisSystemId = analysisSystemId;
        this.analysisModelId = analysisModelId;
    }

    public Long getAnalysisSystemId() {
        return analysisSystemId;
    }

    public void setAnalysisSystemId(Long analysisSystemId) {
        this.analysisSystemId = analysisSystemId;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public void setAnalysisModelId(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    /**
     * Returns the held list itself, so adding to it changes this object's orgs.
     */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Keeps the given list reference as it is, replacing the empty default.
     */
    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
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

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }
}

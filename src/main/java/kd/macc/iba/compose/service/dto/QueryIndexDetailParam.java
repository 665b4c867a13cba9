/*
 * Query parameters of the index composition detail: the index, organisation, period, filters keyed
 * by dimension number, the dimensions to group by, and whether only those are expanded.
 * ComposeEventProcessor builds it for ComposeIndexFrontService and ComposeIndexDataService.
 */
package kd.macc.iba.compose.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 维度构成明细查询参数。dimFilters 的键为维度编码；statisticDimNums 为统计（分组展示）维度；
 * manualFilter 为 true 时只按统计维度和已过滤的维度展开，否则指标的全部维度都展开。
 */
public class QueryIndexDetailParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long agentIndexId;
    private Long fasIndexId;
    private Long orgId;
    private Long periodId;
    private boolean manualFilter;
    private Map<String, Object[]> dimFilters = new HashMap<>(8);
    private List<String> statisticDimNums = new ArrayList<>(4);
    private String chartId;

    public void setAgentIndexId(Long agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isManualFilter() {
        return manualFilter;
    }

    public void setManualFilter(boolean manualFilter) {
        this.manualFilter = manualFilter;
    }

    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public List<String> getStatisticDimNums() {
        return statisticDimNums;
    }

    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }
}

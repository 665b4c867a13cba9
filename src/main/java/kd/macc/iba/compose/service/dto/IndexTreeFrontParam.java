/*
 * Query parameters of the index value tree sent by the diagnosis page: the value-tree scheme or its
 * top index, the organisation, the period and the dimension filters. ComposeIndexTreeDataService
 * reads it.
 */
package kd.macc.iba.compose.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 指标价值树查询参数：价值树方案（或其顶部指标）、组织、期间与维度筛选
 */
public class IndexTreeFrontParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long schemaId;
    private Long fasIndexId;
    private Long orgId;
    private Long periodId;
    private List<QueryDimensionFilter> filters = new ArrayList<>(4);

    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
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

    public List<QueryDimensionFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryDimensionFilter> filters) {
        this.filters = filters == null ? new ArrayList<>(4) : filters;
    }
}

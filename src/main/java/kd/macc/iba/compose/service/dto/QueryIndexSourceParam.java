/*
 * Query parameters of the index lineage: the index and the dimension values keyed by dimension
 * number, plus the id of the chart that asked. ComposeEventProcessor builds it for the compose
 * services.
 */
package kd.macc.iba.compose.service.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 指标血缘明细查询参数：指标与维度取值（键为维度编码）
 */
public class QueryIndexSourceParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fasIndexId;
    private Map<String, Object[]> dimFilters = new HashMap<>(8);
    private String chartId;

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }
}

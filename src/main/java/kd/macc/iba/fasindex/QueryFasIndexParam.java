/*
 * Parameters of one index trial calculation: the index, the value types as comma-separated codes,
 * and the members each dimension is limited to, keyed by dimension id. FasIndexHelper reads it.
 */
package kd.macc.iba.fasindex;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次指标试算的参数：指标、比较类型（逗号分隔的比较类型编码）与维度取值（维度id -> 成员值，均为"包含"条件）。
 */
public class QueryFasIndexParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long fasIndexId;
    private final String comparisonTypes;
    private final Map<Long, Object[]> dimFilters;

    public QueryFasIndexParam(Long fasIndexId, String comparisonTypes, Map<Long, Object[]> dimFilters) {
        this.fasIndexId = fasIndexId;
        this.comparisonTypes = comparisonTypes;
        this.dimFilters = dimFilters == null ? new LinkedHashMap<>(0) : dimFilters;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public String getComparisonTypes() {
        return comparisonTypes;
    }

    public Map<Long, Object[]> getDimFilters() {
        return dimFilters;
    }
}

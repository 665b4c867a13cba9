/*
 * Parameters of an index calculation: the chosen member ids per dimension id and the comparison
 * (value type) to work out.
 */
package kd.macc.iba.faf.bservice.index;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class IndexCalcParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, Object[]> params = new LinkedHashMap<>();
    private String comparisonType;

    public Map<Long, Object[]> getParams() {
        return params;
    }

    public void setParams(Map<Long, Object[]> params) {
        this.params = params == null ? new LinkedHashMap<>() : params;
    }

    public String getComparisonType() {
        return comparisonType;
    }

    public void setComparisonType(String comparisonType) {
        this.comparisonType = comparisonType;
    }
}

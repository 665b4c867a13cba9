// Stands in for the platform's QingData: one page of rows for the analysis client, with each column key's position.
package kd.bos.entity.qing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QingData implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Integer> dataindex;
    private List<Object[]> rows = new ArrayList<>();

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}

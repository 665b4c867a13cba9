/*
 * The data-fetch settings of a bill-sourced get-value model, kept as JSON in getdataconfig_tag:
 * the source bills, the join relation (text and value), the rows of the filter, dimension and
 * measure entries (each entry's column names in rowMetaMap, its rows in datasMap) and the period
 * match.
 */
package kd.macc.iba.faf.bservice.getv.join;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.macc.iba.faf.bservice.MatchParam;

public class JoinTableDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> sourcebill = new ArrayList<>();
    private String jointablerelation;
    private String jointablerelationv;
    private Map<String, String[]> rowMetaMap = new LinkedHashMap<>();
    private Map<String, List<Object[]>> datasMap = new LinkedHashMap<>();
    private MatchParam periodMatchParam;

    public List<Object> getSourcebill() {
        return sourcebill;
    }

    public void setSourcebill(List<Object> sourcebill) {
        this.sourcebill = sourcebill == null ? new ArrayList<>() : sourcebill;
    }

    public String getJointablerelation() {
        return jointablerelation;
    }

    public void setJointablerelation(String jointablerelation) {
        this.jointablerelation = jointablerelation;
    }

    public String getJointablerelationv() {
        return jointablerelationv;
    }

    public void setJointablerelationv(String jointablerelationv) {
        this.jointablerelationv = jointablerelationv;
    }

    public Map<String, String[]> getRowMetaMap() {
        return rowMetaMap;
    }

    public void setRowMetaMap(Map<String, String[]> rowMetaMap) {
        this.rowMetaMap = rowMetaMap == null ? new LinkedHashMap<>() : rowMetaMap;
    }

    public Map<String, List<Object[]>> getDatasMap() {
        return datasMap;
    }

    public void setDatasMap(Map<String, List<Object[]>> datasMap) {
        this.datasMap = datasMap == null ? new LinkedHashMap<>() : datasMap;
    }

    public MatchParam getPeriodMatchParam() {
        return periodMatchParam;
    }

    public void setPeriodMatchParam(MatchParam periodMatchParam) {
        this.periodMatchParam = periodMatchParam;
    }

    /**
     * The rows of an entry as column name -> value maps.
     */
    public List<Map<String, Object>> getRows(String entryKey) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] meta = rowMetaMap.get(entryKey);
        List<Object[]> datas = datasMap.get(entryKey);
        if (meta == null || datas == null) {
            return rows;
        }
        for (Object[] data : datas) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < meta.length; i++) {
                row.put(meta[i], data != null && i < data.length ? data[i] : null);
            }
            rows.add(row);
        }
        return rows;
    }
}

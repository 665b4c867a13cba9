/*
 * How the source bills of a get-value model are joined: the bills (id -> name), one row per join
 * (left bill, left field, its path, condition, right bill, right field, its path) read by
 * position against rowMeta, and the first row's left bill and field the chain starts from.
 */
package kd.macc.iba.faf.bservice.getv.join;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.bservice.EntityFieldTreeBuilderImpl;

public class JoinTableRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String[] DEFAULT_ROWMETA = new String[]{"leftbill", "leftfield", "leftfieldv", "condition",
            "rightbill", "rightfield", "rightfieldv"};

    private Map<String, String> billMap = new LinkedHashMap<>();
    private List<String[]> datas = new ArrayList<>();
    private String[] rowMeta = DEFAULT_ROWMETA;
    private String firstleftbill;
    private String firstleftfield;

    public Map<String, String> getBillMap() {
        return billMap;
    }

    public void setBillMap(Map<String, String> billMap) {
        this.billMap = billMap == null ? new LinkedHashMap<>() : billMap;
    }

    public List<String[]> getDatas() {
        return datas;
    }

    public void setDatas(List<String[]> datas) {
        this.datas = datas == null ? new ArrayList<>() : datas;
    }

    public String[] getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(String[] rowMeta) {
        this.rowMeta = rowMeta == null ? DEFAULT_ROWMETA : rowMeta;
    }

    public String getFirstleftbill() {
        return firstleftbill;
    }

    public void setFirstleftbill(String firstleftbill) {
        this.firstleftbill = firstleftbill;
    }

    public String getFirstleftfield() {
        return firstleftfield;
    }

    public void setFirstleftfield(String firstleftfield) {
        this.firstleftfield = firstleftfield;
    }

    /**
     * Drops the join rows and the chain's start; the bills stay.
     */
    public void reset() {
        datas = new ArrayList<>();
        firstleftbill = null;
        firstleftfield = null;
    }

    /**
     * The value of a column of a join row, by its rowMeta name.
     */
    public String getValue(String[] row, String column) {
        for (int i = 0; i < rowMeta.length && i < row.length; i++) {
            if (rowMeta[i].equals(column)) {
                return row[i];
            }
        }
        return null;
    }

    /**
     * The entry the first left field lies in, or "" for a header field. With the first left bill
     * known its structure decides; without it, the path's first part counts as an entry when it is
     * named like one ("entryentity", "billentry" ...).
     */
    public String findFirstLeftFieldByEntry() {
        if (StringUtils.isBlank(firstleftfield)) {
            return "";
        }
        if (StringUtils.isNotBlank(firstleftbill)) {
            return new EntityFieldTreeBuilderImpl(firstleftbill).parseEntryEntity(firstleftfield);
        }
        int dot = firstleftfield.indexOf('.');
        if (dot < 0) {
            return "";
        }
        String first = firstleftfield.substring(0, dot);
        String lower = first.toLowerCase();
        if (lower.contains("entry") || lower.endsWith("entity")) {
            return first;
        }
        return "";
    }
}

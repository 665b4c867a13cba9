/*
 * How one index is shown on the index value tree: its id, name and value, whether it is used in the
 * scheme's entries (the top index is not) and whether its value came from a trial calculation
 * rather than entered data. The value-tree report fills it for InitResult.
 */
package kd.macc.iba.index.front;

import java.io.Serializable;

/**
 * 指标价值树上一个指标的展示信息
 */
public class IndexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String value;
    /**
     * 是否为方案分录中应用的指标，顶部指标为 false
     */
    private boolean used;
    /**
     * 值是否由试算得出（未填报）
     */
    private boolean fromCommitMix;

    public IndexInfo(String id, String name, String value, boolean used) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.used = used;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isUsed() {
        return used;
    }

    public boolean isFromCommitMix() {
        return fromCommitMix;
    }

    public void setFromCommitMix(boolean fromCommitMix) {
        this.fromCommitMix = fromCommitMix;
    }
}

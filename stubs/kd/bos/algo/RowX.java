// Stands in for the platform's RowX: a changeable row of values, made and returned by map and reduce functions.
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;

public class RowX extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private Object[] values;
    private RowMeta rowMeta;

    public RowX(Object[] values, RowMeta rowMeta) {
        this.values = values;
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] values() {
        return values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}

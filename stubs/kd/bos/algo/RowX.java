// Stands in for the platform's RowX: a changeable row of values, made and returned by map and reduce functions.
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;

public class RowX extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private Object[] values;
    private RowMeta rowMeta;

    public RowX(int size) {
        this(new Object[size]);
    }

    public RowX(Object[] values) {
        this(values, null);
    }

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

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public void set(String field, Object value) {
        values[rowMeta.getFieldIndex(field)] = value;
    }

    /** A copy of this row with its values copied (the RowMeta is shared). */
    public RowX copy() {
        return new RowX(values.clone(), rowMeta);
    }
}

// Stands in for the platform's AbstractRow: a Row over an array of values and its RowMeta.
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    private static final long serialVersionUID = 1L;

    /** The row's values, in the order of its RowMeta's fields. */
    public abstract Object[] values();

    @Override
    public abstract RowMeta getRowMeta();

    @Override
    public Object get(int index) {
        return values()[index];
    }

    @Override
    public Object get(String field) {
        RowMeta meta = getRowMeta();
        if (meta == null) {
            throw new kd.bos.algo.AlgoException("Row has no RowMeta: " + field);
        }
        return values()[meta.getFieldIndex(field)];
    }

    @Override
    public String getString(int index) {
        return (String) DataType.StringType.convert(get(index));
    }

    @Override
    public String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    @Override
    public Long getLong(String field) {
        return (Long) number(get(field), DataType.LongType);
    }

    private static Object number(Object value, DataType type) {
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        Object converted = type.convert(value);
        if (converted != null && !type.getSql().equals(DataType.fromValue(converted).getSql())) {
            throw new ClassCastException(value.getClass().getName() + " is not a " + type.getSql());
        }
        return converted;
    }

    @Override
    public String toString() {
        return Arrays.toString(values());
    }
}

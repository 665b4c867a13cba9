// Stands in for the platform's RowMeta: the ordered fields of a DataSet, looked up by name without case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private transient Map<String, Integer> index;

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name, boolean failOnMissing) {
        int i = getFieldIndex(name, failOnMissing);
        return i < 0 ? null : fields[i];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the field (name or alias, no case), or -1 (or an AlgoException) when there is none. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        if (index == null) {
            Map<String, Integer> map = new HashMap<>();
            for (int i = fields.length - 1; i >= 0; i--) {
                if (fields[i].getAlias() != null) {
                    map.put(fields[i].getAlias().toLowerCase(), i);
                }
            }
            for (int i = fields.length - 1; i >= 0; i--) {
                map.put(fields[i].getName().toLowerCase(), i);
            }
            index = map;
        }
        Integer i = name == null ? null : index.get(name.trim().toLowerCase());
        if (i == null) {
            if (failOnMissing) {
                throw new AlgoException("Field not found: " + name);
            }
            return -1;
        }
        return i;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}

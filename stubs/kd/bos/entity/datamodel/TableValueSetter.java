// Stands in for the platform's TableValueSetter: field values for a batch of new entry rows, given by row or by column.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fieldNames) {
        for (String field : fieldNames) {
            addField(field);
        }
    }

    public void addField(String fieldName) {
        addField(fieldName, null);
    }

    /** A field with its values for rows 0..n-1 (column mode). */
    public void addField(String fieldName, Object[] values) {
        fields.add(fieldName);
        columns.add(values);
    }

    public void addRow(Object... values) {
        rows.add(values == null ? new Object[0] : values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        int count = rows.size();
        for (Object[] column : columns) {
            if (column != null) {
                count = Math.max(count, column.length);
            }
        }
        return count;
    }

    /** Value of the field at position fieldIndex in row rowIndex, or null. */
    public Object getValue(int fieldIndex, int rowIndex) {
        Object[] column = columns.get(fieldIndex);
        if (column != null) {
            return rowIndex < column.length ? column[rowIndex] : null;
        }
        if (rowIndex < rows.size()) {
            Object[] row = rows.get(rowIndex);
            return fieldIndex < row.length ? row[fieldIndex] : null;
        }
        return null;
    }

    @Override
    public String toString() {
        return fields + " x " + getCount() + (rows.isEmpty() ? "" : " " + Arrays.deepToString(rows.toArray()));
    }
}

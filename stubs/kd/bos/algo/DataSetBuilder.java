// Stands in for the platform's DataSetBuilder: collects rows (values converted to the field types) into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] row = Arrays.copyOf(values, rowMeta.getFieldCount());
        for (int i = 0; i < row.length; i++) {
            row[i] = rowMeta.getField(i).getDataType().convert(row[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}

/*
 * Fills the empty values of the given measure columns with zero; other columns pass unchanged.
 */
package kd.macc.iba.faf.dataquery.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;

public class MeasureNullToZeroMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    /**
     * Positions of the listed measures that the row meta has; a number the meta lacks is skipped,
     * so that column is never filled.
     */
    private final List<Integer> measureIndexes = new ArrayList<>();

    public MeasureNullToZeroMapFunction(RowMeta rowMeta, List<String> measureNumbers) {
        this.rowMeta = rowMeta;
        for (String number : measureNumbers) {
            int index = rowMeta.getFieldIndex(number, false);
            if (index >= 0) {
                measureIndexes.add(index);
            }
        }
    }

    @Override
    public RowX map(Row row) {
        // Copies every value into a new array, so the incoming row itself is left as it is.
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        for (Integer index : measureIndexes) {
            // Only a null becomes BigDecimal.ZERO; values already set, zero included, are kept.
            if (values[index] == null) {
                values[index] = BigDecimal.ZERO;
            }
        }
        // The result keeps the constructor's meta, so rows must match its columns.
        return new RowX(values, rowMeta);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}

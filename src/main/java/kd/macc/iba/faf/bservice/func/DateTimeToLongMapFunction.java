/*
 * Row mapping that turns the date and date-time columns of a data set into long numbers (epoch
 * milliseconds, or seconds when asked), leaving the other columns as they are.
 */
package kd.macc.iba.faf.bservice.func;

import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;

public class DateTimeToLongMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final boolean[] converted;
    private final boolean inSeconds;

    /**
     * @param rowMeta   the columns of the rows to map
     * @param inSeconds true for epoch seconds, false for epoch milliseconds
     */
    public DateTimeToLongMapFunction(RowMeta rowMeta, boolean inSeconds) {
        this.inSeconds = inSeconds;
        Field[] fields = rowMeta.getFields();
        Field[] resultFields = new Field[fields.length];
        converted = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            DataType type = fields[i].getDataType();
            converted[i] = type == DataType.DateType || type == DataType.TimestampType;
            resultFields[i] = converted[i] ? new Field(fields[i].getAlias(), DataType.LongType) : fields[i];
        }
        resultRowMeta = new RowMeta(resultFields);
    }

    @Override
    public RowX map(Row row) {
        Object[] values = new Object[converted.length];
        for (int i = 0; i < converted.length; i++) {
            Object value = row.get(i);
            if (converted[i] && value instanceof Date) {
                long time = ((Date) value).getTime();
                values[i] = inSeconds ? time / 1000L : time;
            } else {
                values[i] = value;
            }
        }
        return new RowX(values, resultRowMeta);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}

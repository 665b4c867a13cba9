/*
 * Turns the columns of a data service result to the data types the service sets for them (text,
 * integer, number, date, date-time, boolean); with showName, the columns also take the service's
 * field names as their captions.
 */
package kd.macc.iba.faf.dataquery.func;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.macc.iba.enums.DataServiceTypeEnum;

public class FAFDataChangeFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    /**
     * One entry per column: the type a value is converted to, or null for a column with no entry
     * in the type map, whose values pass unchanged.
     */
    private final DataType[] targetTypes;

    public FAFDataChangeFunction(RowMeta rowMeta, Map<String, DataServiceTypeEnum> changeFieldTypeMap,
            Map<String, String> fieldNameMap, boolean showName) {
        Field[] fields = new Field[rowMeta.getFieldCount()];
        targetTypes = new DataType[fields.length];
        // Columns keep their positions; a mapped column takes the type from toDataType, and an
        // unmapped one keeps its own data type in the result meta.
        for (int i = 0; i < fields.length; i++) {
            Field field = rowMeta.getField(i);
            DataServiceTypeEnum type = changeFieldTypeMap == null ? null : changeFieldTypeMap.get(field.getName());
            DataType dataType = type == null ? field.getDataType() : toDataType(type);
            targetTypes[i] = type == null ? null : dataType;
            // The service's field name becomes the caption only when showName is set and the name
            // map has a non-null entry for the column; otherwise the column's alias is kept.
            String caption = showName && fieldNameMap != null && fieldNameMap.get(field.getName()) != null
                    ? fieldNameMap.get(field.getName()) : field.getAlias();
            fields[i] = new Field(field.getName(), dataType, caption);
        }
        resultRowMeta = new RowMeta(fields);
    }

    private static DataType toDataType(DataServiceTypeEnum type) {
        switch (type) {
            case INT:
                return DataType.LongType;
            case NUMBER:
                return DataType.BigDecimalType;
            case DATE:
                return DataType.DateType;
            case DATETIME:
                return DataType.TimestampType;
            case BOOLEAN:
                return DataType.BooleanType;
            case TEXT:
            // TEXT and any value without its own case become text columns.
            default:
                return DataType.StringType;
        }
    }

    @Override
    public RowX map(Row row) {
        // Values are read by index, so each row must have the same columns in the same order as
        // the meta given to the constructor.
        Object[] values = new Object[targetTypes.length];
        for (int i = 0; i < values.length; i++) {
            Object value = row.get(i);
            // Null values stay null whatever the target type.
            if (targetTypes[i] != null && value != null) {
                value = convert(value, targetTypes[i]);
            }
            values[i] = value;
        }
        return new RowX(values, resultRowMeta);
    }

    private static Object convert(Object value, DataType type) {
        if (type == DataType.StringType) {
            // A decimal is written without trailing zeros or exponent: 12.500 gives "12.5" and
            // 1E+3 gives "1000".
            return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
        }
        if (type == DataType.LongType && value instanceof Number) {
            // Any number is cut to a long, so 3.9 becomes 3.
            return ((Number) value).longValue();
        }
        if (type == DataType.LongType && value instanceof String) {
            // Blank text gives null; "42.7" becomes 42 through BigDecimal, and text that is not a
            // number makes the BigDecimal constructor throw NumberFormatException.
            String text = ((String) value).trim();
            return text.isEmpty() ? null : new BigDecimal(text).longValue();
        }
        return type.convert(value);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}

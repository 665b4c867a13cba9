// Stands in for the platform's DataType: the type of a DataSet field, with its SQL type and value conversion.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public final class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", Types.VARCHAR);
    public static final DataType LongType = new DataType("Long", Types.BIGINT);
    public static final DataType IntegerType = new DataType("Integer", Types.INTEGER);
    public static final DataType BigDecimalType = new DataType("BigDecimal", Types.DECIMAL);
    public static final DataType DoubleType = new DataType("Double", Types.DOUBLE);
    public static final DataType BooleanType = new DataType("Boolean", Types.BOOLEAN);
    public static final DataType DateType = new DataType("Date", Types.DATE);
    public static final DataType TimestampType = new DataType("Timestamp", Types.TIMESTAMP);
    public static final DataType AnyType = new DataType("Any", Types.OTHER);

    private static final DataType[] ALL = {StringType, LongType, IntegerType, BigDecimalType, DoubleType,
            BooleanType, DateType, TimestampType, AnyType};

    private final String sql;
    private final int sqlType;

    private DataType(String sql, int sqlType) {
        this.sql = sql;
        this.sqlType = sqlType;
    }

    /** The type's name: String, Long, Integer, BigDecimal, Double, Boolean, Date, Timestamp or Any. */
    public String getSql() {
        return sql;
    }

    /** The java.sql.Types code of the type. */
    public int getSqlType() {
        return sqlType;
    }

    public boolean isNumber() {
        return this == LongType || this == IntegerType || this == BigDecimalType || this == DoubleType;
    }

    /** The type for a java.sql.Types code (JDBC result columns). */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return StringType;
            default:
                return AnyType;
        }
    }

    /** The type that holds a value of the given Java class. */
    public static DataType fromValue(Object value) {
        if (value == null) {
            return AnyType;
        }
        if (value instanceof String || value instanceof Character) {
            return StringType;
        }
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        }
        if (value instanceof BigDecimal || value instanceof java.math.BigInteger) {
            return BigDecimalType;
        }
        if (value instanceof Number) {
            return DoubleType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof Timestamp) {
            return TimestampType;
        }
        if (value instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    /** Converts a value to this type's Java class (null stays null; what can't be converted stays as it is). */
    public Object convert(Object value) {
        if (value == null || this == AnyType) {
            return value;
        }
        try {
            if (this == StringType) {
                return value.toString();
            }
            if (this == LongType) {
                return toBigDecimal(value).longValue();
            }
            if (this == IntegerType) {
                return toBigDecimal(value).intValue();
            }
            if (this == BigDecimalType) {
                return toBigDecimal(value);
            }
            if (this == DoubleType) {
                return toBigDecimal(value).doubleValue();
            }
            if (this == BooleanType) {
                return toBoolean(value);
            }
            if (this == TimestampType && value instanceof Date) {
                return value instanceof Timestamp ? value : new Timestamp(((Date) value).getTime());
            }
            if ((this == DateType || this == TimestampType) && value instanceof Number) {
                return new Timestamp(((Number) value).longValue());
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }

    static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) value);
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private Object readResolve() {
        for (DataType type : ALL) {
            if (type.sql.equals(sql)) {
                return type;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return sql;
    }
}

// Stands in for the platform's Row: one DataSet row, read by field index or name with typed getters.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row extends java.io.Serializable {

    Object get(int index);

    Object get(String field);

    int size();

    RowMeta getRowMeta();

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    Date getDate(int index);

    Date getDate(String field);
}

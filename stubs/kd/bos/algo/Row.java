// Stands in for the platform's Row: one DataSet row, read by field index or name with typed getters.
package kd.bos.algo;

public interface Row extends java.io.Serializable {

    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    String getString(int index);

    String getString(String field);

    Long getLong(String field);
}

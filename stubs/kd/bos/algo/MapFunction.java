// Stands in for the platform's MapFunction: turns each row of a DataSet into a row of getResultRowMeta() (DataSet.map).
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The new row for one input row; its values follow getResultRowMeta(). */
    public abstract RowX map(Row row);

    /** The fields of the rows that map returns. */
    public abstract RowMeta getResultRowMeta();
}

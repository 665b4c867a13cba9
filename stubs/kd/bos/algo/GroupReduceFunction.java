// Stands in for the platform's GroupReduceFunction: turns the rows of one group into output rows (GroupbyDataSet.reduceGroup).
package kd.bos.algo;

import java.io.Serializable;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Called once per group with the group's rows (copies, in DataSet order); outputs rows of getResultRowMeta(). */
    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}

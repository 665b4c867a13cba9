// Stands in for the platform's CustomAggFunction: a user aggregate for GroupbyDataSet.agg, folded over a group's values.
package kd.bos.algo;

import java.io.Serializable;

public abstract class CustomAggFunction<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataType resultType;

    protected CustomAggFunction(String name, DataType resultType) {
        this.name = name;
        this.resultType = resultType;
    }

    public DataType getResultDataType() {
        return resultType;
    }

    /** A fresh accumulator for one group. */
    public abstract T newAggregator();

    /** Adds one value of the group to the accumulator and returns the accumulator. */
    public abstract T addValue(T aggregator, Object value);

    /** Joins two accumulators of the same group. */
    public abstract T combineAggregator(T aggregator1, T aggregator2);

    /** The group's result, of getResultDataType(). */
    public abstract Object getResult(T aggregator);
}

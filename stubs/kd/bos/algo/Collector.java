// Stands in for the platform's Collector: receives the rows a GroupReduceFunction outputs.
package kd.bos.algo;

public interface Collector {

    void collect(RowX row);
}

/*
 * Orders the rows of one dimension group of the drill-down: the summary row (collectstatus
 * "collect") first, then its detail rows in the order they came.
 */
package kd.macc.iba.faf.dataquery.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.macc.iba.faf.enums.FAFCollectStatusEnum;
import kd.macc.iba.faf.model.anamodel.AnalysisModelMeasure;

public class DataQueryDetailGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    /**
     * @param analysisModelMeasure the model's measures the rows carry; they pass as they are
     */
    public DataQueryDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure analysisModelMeasure) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int statusIndex = rowMeta.getFieldIndex("collectstatus", false);
        List<RowX> details = new ArrayList<>();
        for (RowX row : rows) {
            Object status = statusIndex < 0 ? null : row.get(statusIndex);
            if (status != null && String.valueOf(FAFCollectStatusEnum.COLLECT.getLongCode()).equals(String.valueOf(status))) {
                collector.collect(row);
            } else {
                details.add(row);
            }
        }
        for (RowX row : details) {
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}

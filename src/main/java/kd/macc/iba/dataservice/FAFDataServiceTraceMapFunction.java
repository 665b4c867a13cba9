/*
 * Adds the trace column (field_trace) to each row of a data service result, the hyperlink text
 * that the query report (iba_dataservicepreview) shows in front of the data.
 */
package kd.macc.iba.dataservice;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.bos.dataentity.resource.ResManager;

public class FAFDataServiceTraceMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;

    public FAFDataServiceTraceMapFunction(RowMeta rowMeta) {
        Field[] fields = new Field[rowMeta.getFieldCount() + 1];
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            fields[i] = rowMeta.getField(i);
        }
        fields[fields.length - 1] = new Field("field_trace", DataType.StringType);
        resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(Row row) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        for (int i = 0; i < values.length - 1; i++) {
            values[i] = row.get(i);
        }
        values[values.length - 1] = ResManager.loadKDString("追溯", "FAFDataServicePreviewListPlugin_1", "macc-iba-formplugin");
        return new RowX(values, resultRowMeta);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}

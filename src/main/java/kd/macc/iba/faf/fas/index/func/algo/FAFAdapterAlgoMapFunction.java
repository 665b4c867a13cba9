/*
 * Wraps a row-mapping function for DataSet.map: it reads the result columns once and, when the
 * wrapped function fails on a row, names that row in the error. The index model's analysis data
 * provider uses it.
 */
package kd.macc.iba.faf.fas.index.func.algo;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;

/**
 * 把分析框架的行转换函数接到 DataSet.map 上：结果列取一次后保持不变，
 * 每行交给被包装的函数转换，转换出错时指出出错的行
 */
public class FAFAdapterAlgoMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final MapFunction function;
    private RowMeta resultRowMeta;

    public FAFAdapterAlgoMapFunction(MapFunction function) {
        this.function = function;
    }

    @Override
    public RowX map(Row row) {
        try {
            return function.map(row);
        } catch (RuntimeException ex) {
            throw new IllegalStateException(String.format("%s failed on row %s: %s",
                    function.getClass().getSimpleName(), row, ex.getMessage()), ex);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        if (resultRowMeta == null) {
            resultRowMeta = function.getResultRowMeta();
        }
        return resultRowMeta;
    }
}

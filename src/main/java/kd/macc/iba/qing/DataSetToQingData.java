/*
 * Pages rows of a cached data set out to the Qing analysis client in the columns of a QingMeta:
 * each Qing field takes the data set column whose name, in the Qing key form (each capital becomes
 * "_" plus the lower letter, then all lower case), equals the field's key; a field without such a
 * column stays empty. startRow counts from 1, as the Qing client asks.
 */
package kd.macc.iba.qing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;

public class DataSetToQingData {

    private final CachedDataSet cachedDataSet;
    /** 轻分析字段（小写）-> 列位置 */
    private final Map<String, Integer> dataindex = new LinkedHashMap<>();
    /** 每个轻分析列取数据集的第几列，-1 表示没有 */
    private final int[] sourceIndexes;

    public DataSetToQingData(CachedDataSet cachedDataSet, QingMeta qingMeta) {
        this.cachedDataSet = cachedDataSet;
        Map<String, Integer> sourceByKey = new LinkedHashMap<>();
        RowMeta rowMeta = cachedDataSet.getRowMeta();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            String alias = rowMeta.getField(i).getAlias();
            sourceByKey.putIfAbsent(toQingKey(alias), i);
            sourceByKey.putIfAbsent(alias.toLowerCase(), i);
        }
        List<Integer> indexes = new ArrayList<>();
        for (Field field : qingMeta.getColumns()) {
            String key = field.getKey().toLowerCase();
            if (dataindex.containsKey(key)) {
                continue;
            }
            dataindex.put(key, indexes.size());
            Integer source = sourceByKey.get(key);
            indexes.add(source == null ? -1 : source);
        }
        sourceIndexes = new int[indexes.size()];
        for (int i = 0; i < sourceIndexes.length; i++) {
            sourceIndexes[i] = indexes.get(i);
        }
    }

    /**
     * 取一页数据
     *
     * @param startRow 起始行，从 1 开始
     * @param limit 行数
     */
    public QingData getData(int startRow, int limit) {
        List<Row> list = cachedDataSet.getList(Math.max(0, startRow - 1), limit);
        List<Object[]> rows = new ArrayList<>(list.size());
        for (Row row : list) {
            Object[] values = new Object[sourceIndexes.length];
            for (int i = 0; i < sourceIndexes.length; i++) {
                values[i] = sourceIndexes[i] < 0 ? null : row.get(sourceIndexes[i]);
            }
            rows.add(values);
        }
        QingData qingData = new QingData();
        qingData.setRows(rows);
        qingData.setDataindex(dataindex);
        return qingData;
    }

    /**
     * 字段名转为轻分析字段标识："indexValueA" -> "_index_value_a"
     */
    static String toQingKey(String fieldName) {
        StringBuilder sb = new StringBuilder(fieldName.length() + 4);
        for (char c : fieldName.toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString().toLowerCase();
    }
}

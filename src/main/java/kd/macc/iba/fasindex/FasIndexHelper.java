/*
 * Trial-calculates an index for given value types and dimension values, building the same query
 * parameters as the index test report and running the index calculation service. The caller gets
 * the result data set, with an extra column named after the index that repeats the first value
 * type, and closes it; the risk check, the value-tree report and the compose services use it.
 */
package kd.macc.iba.fasindex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;

/**
 * 指标试算：按指标、比较类型和维度取值构造与指标试算报表相同的查询参数，交指标计算服务计算，
 * 返回计算结果集（调用方负责关闭）。结果集的列为分组维度与各比较类型（FAFComparisonEnum.getFieldName()），
 * 另加一列 "_index_" 加指标编号，值同第一个比较类型的列。
 */
public class FasIndexHelper {

    private static final String ALGO_KEY = FasIndexHelper.class.getName();

    private FasIndexHelper() {
    }

    /**
     * 试算指标
     *
     * @param param 指标、比较类型与维度取值
     * @return 计算结果集
     */
    public static DataSet queryFasIndexData(QueryFasIndexParam param) {
        ReportQueryParam queryParam = new ReportQueryParam();
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put("pkValue", param.getFasIndexId());
        customParam.put("comparisontype", param.getComparisonTypes());
        customParam.put("params", new LinkedHashMap<>(param.getDimFilters()));
        customParam.put("notIn", new HashMap<>(0));
        customParam.put("matchs", new ArrayList<>(0));
        customParam.put("includeProcess", Boolean.FALSE.toString());
        customParam.put("indexRollUp", Boolean.FALSE.toString());
        FAFIndex fasIndex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(fasIndex, 20);
        CachedDataSet cachedDataSet = Algo.getCacheDataSet((String) commit.get("cacheId"));
        DataSet dataSet = cachedDataSet.toDataSet(Algo.create(ALGO_KEY), false);
        // 第一个比较类型的值另以 "_index_" 加指标编号为列名给出，调用方按指标编号取值
        String indexField = fasIndex.getIndexNumber();
        FAFComparisonEnum comparison = param.getComparisonTypes() == null ? null
                : FAFComparisonEnum.getEnum(param.getComparisonTypes().split(",")[0]);
        RowMeta rowMeta = dataSet.getRowMeta();
        if (comparison != null && rowMeta.getField(comparison.getFieldName(), false) != null
                && rowMeta.getField(indexField, false) == null) {
            dataSet = dataSet.addField(comparison.getFieldName(), indexField);
        }
        return dataSet;
    }
}

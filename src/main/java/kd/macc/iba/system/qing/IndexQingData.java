/*
 * Reads one page of rows from a cached calculation result and packs them into a QingData, along
 * with a map from column key to position. The constructor checks the inputs and builds the column
 * map from QingMeta; getQingData then fetches the rows by the cache id held in the result map.
 */
package kd.macc.iba.system.qing;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description:
 *          分析方案数据，包括缓存。
 */
public class IndexQingData {
  private final static Log logger = LogFactory.getLog(IndexQingData.class);

  private final int startRow;
  private final int length;
  /**
   * Lowercased field key to column position, kept in QingMeta order by the LinkedHashMap.
   */
  private final Map<String, Integer> dataindex;
  private final Map<String, Object> result;

  public IndexQingData(Map<String, Object> result, QingMeta qingMeta, int startRow, int length) {
    // Fails early with a business exception when there is no result map or it carries no
    // "cacheId".
    if (result == null || result.get("cacheId") == null) {
      throw new KDBizException(ResManager.loadKDString("数据集加载错误。", "IndexQingData_0", "macc-iba-formplugin", new Object[0]));
    }
    this.result = result;
    this.startRow = startRow;
    this.length = length;
    this.dataindex = new LinkedHashMap<>(qingMeta.getColumns().size());
    int columnSeqNo = 0;
    for (Field field : qingMeta.getColumns()) {
      // Keys that differ only in case keep the first entry and do not use up a number: keys "a",
      // "A", "b" map to a→0 and b→1.
      if (!dataindex.containsKey(field.getKey().toLowerCase())) {
        dataindex.put(field.getKey().toLowerCase(), columnSeqNo++);
      }
    }
  }

  private List<Object[]> buildRows() {
    try {
      CachedDataSet cacheDataSet = Algo.getCacheDataSet((String) (result.get("cacheId")));
      logger.info("buildRows : d1 {}", LocalDateTime.now());
      // startRow is treated as one-based: startRow 1 with length 50 reads offsets 0 to 49.
      List<Row> list = cacheDataSet.getList(startRow - 1, length);
      logger.info("buildRows : d2 {}", LocalDateTime.now());
      List<Object[]> objects = new ArrayList<>(list.size());
      for (Row row : list) {
        objects.add(((AbstractRow) row).values());
      }
      logger.info("buildRows : d3 {}", LocalDateTime.now());
      return objects;
    } catch (AlgoException ex) {
      throw new KDBizException(ResManager.loadKDString("计算结果集失效，请重试。", "IndexQingData_1", "macc-iba-formplugin", new Object[0]));
    }
  }

  public QingData getQingData() {
    QingData qingData = new QingData();
    qingData.setRows(buildRows());
    qingData.setDataindex(this.dataindex);
    return qingData;
  }

}

/*
 * Shapes the index composition detail and index lineage for the diagnosis page's front end: columns
 * and rows with each row's share of the total, or the lineage as a tree of indexes with their
 * values. ComposeEventProcessor calls it.
 */
package kd.macc.iba.compose.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.iba.compose.service.dto.ExcelColumn;
import kd.macc.iba.compose.service.dto.QueryIndexDetailParam;
import kd.macc.iba.compose.service.dto.QueryIndexSourceParam;

/**
 * 维度构成与指标血缘的前端数据
 */
public class ComposeIndexFrontService {

    /**
     * The share column is added after the data service's columns.
     */
    private static final String RATE_KEY = "rate";

    private final ComposeIndexDataService dataService = new ComposeIndexDataService();

    /**
     * 维度构成明细：{indexName, columns: [{key, title}], data: [行，含指标值与占比], total}
     */
    public Map<String, Object> queryIndexDetail(QueryIndexDetailParam param) {
        ComposeIndexDataService.IndexDetail detail = dataService.queryIndexDetailData(param);
        // Room for one extra column for the share.
        List<Map<String, Object>> columns = new ArrayList<>(detail.getColumns().size() + 1);
        for (ExcelColumn column : detail.getColumns()) {
            columns.add(column(column.getNumber(), column.getName()));
        }
        columns.add(column(RATE_KEY, ResManager.loadKDString("占比", "ComposeIndexFrontService_0", "macc-iba-business")));
        BigDecimal total = detail.getTotal();
        List<Map<String, Object>> data = new ArrayList<>(detail.getRows().size());
        for (Map<String, Object> row : detail.getRows()) {
            // Each row is copied so that turning the value into text leaves the data service's
            // rows unchanged.
            Map<String, Object> item = new LinkedHashMap<>(row);
            BigDecimal value = (BigDecimal) row.get(ComposeIndexDataService.VALUE_KEY);
            item.put(ComposeIndexDataService.VALUE_KEY, value == null ? null : value.toPlainString());
            // The share is value × 100 ÷ total, rounded half-up to two decimals; for example 25 of
            // 200 gives "12.50%". It is null when the value is null or the total is zero.
            item.put(RATE_KEY, value == null || total.signum() == 0 ? null
                    : value.multiply(new BigDecimal("100")).divide(total, 2, RoundingMode.HALF_UP).toPlainString() + "%");
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("indexName", detail.getIndexName());
        result.put("columns", columns);
        result.put("data", data);
        result.put("total", total.toPlainString());
        return result;
    }

    /**
     * 指标血缘：{data: 指标树（节点含 children）, rows: 平铺的行}
     */
    public Map<String, Object> queryIndexSource(QueryIndexSourceParam param) {
        // Rows arrive parent-first, so a parent's node is already registered when its children are
        // reached.
        List<Map<String, Object>> rows = dataService.queryIndexSourceData(param);
        Map<String, Map<String, Object>> nodes = new LinkedHashMap<>(rows.size());
        List<Map<String, Object>> roots = new ArrayList<>(1);
        for (Map<String, Object> row : rows) {
            Map<String, Object> node = new LinkedHashMap<>(row);
            Object value = row.get(ComposeIndexDataService.VALUE_KEY);
            node.put(ComposeIndexDataService.VALUE_KEY, value == null ? null : ((BigDecimal) value).toPlainString());
            node.put("children", new ArrayList<Map<String, Object>>(2));
            // A row with no parentId, or with a parent that has not been registered, becomes a
            // root.
            Map<String, Object> parent = row.get("parentId") == null ? null : nodes.get(String.valueOf(row.get("parentId")));
            if (parent == null) {
                roots.add(node);
            } else {
                ((List<Map<String, Object>>) parent.get("children")).add(node);
            }
            // 同一指标被多处引用时，其子节点挂在最后一次出现处
            nodes.put(String.valueOf(row.get("id")), node);
        }
        // The flat rows keep their BigDecimal values, while the tree nodes carry plain strings.
        Map<String, Object> result = new HashMap<>(4);
        result.put("data", roots);
        result.put("rows", rows);
        // The chart id is echoed back only when one is given.
        if (param.getChartId() != null) {
            result.put("id", param.getChartId());
        }
        return result;
    }

    private static Map<String, Object> column(String key, String title) {
        Map<String, Object> column = new LinkedHashMap<>(2);
        column.put("key", key);
        column.put("title", title);
        return column;
    }
}

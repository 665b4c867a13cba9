/*
 * Fetches the data behind the index composition and lineage charts of the diagnosis page: it
 * trial-calculates an index grouped by its dimensions, or the index and every index its formula
 * refers to, for the chosen dimension values, and exports either result to Excel. It also turns
 * dimension-number filters into the per-dimension-id parameters the calculation takes.
 */
package kd.macc.iba.compose.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.compose.service.dto.ExcelColumn;
import kd.macc.iba.compose.service.dto.QueryIndexDetailParam;
import kd.macc.iba.compose.service.dto.QueryIndexSourceParam;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.helper.ExcelHelper;

/**
 * 指标维度构成与血缘的取数：按维度取值试算指标（原值），并导出 Excel
 */
public class ComposeIndexDataService {

    /** 明细中指标值列的键 */
    public static final String VALUE_KEY = "value";

    /**
     * 维度构成明细：按统计维度（manualFilter 为 false 时为指标全部维度）分组试算指标，
     * 列为分组维度与指标值，维度成员显示为名称
     */
    public IndexDetail queryIndexDetailData(QueryIndexDetailParam param) {
        // The missing index is rejected with a localised message before anything is loaded.
        if (param.getFasIndexId() == null) {
            throw new KDBizException(ResManager.loadKDString("指标不能为空。", "ComposeIndexDataService_0", "macc-iba-business"));
        }
        // The root model supplies the display name and the index number, which is the name of the
        // dataset column that holds the value.
        FAFIndex root = FAFIndexDynamicObject.create(param.getFasIndexId()).getRoot();
        List<DynamicObject> dimensions = FAFIndexBusinessHelper.loadAllDimensions(new Object[]{param.getFasIndexId()});
        // The statistic dimensions are copied, so the additions below leave the parameter's list
        // unchanged.
        List<String> groupDimNums = new ArrayList<>(param.getStatisticDimNums());
        // Outside manual filtering, every dimension of the index is appended after the chosen ones
        // without repeats; for example a choice [A] on an index with A, B and C gives [A, B, C].
        if (!param.isManualFilter()) {
            for (DynamicObject dimension : dimensions) {
                if (!groupDimNums.contains(dimension.getString("number"))) {
                    groupDimNums.add(dimension.getString("number"));
                }
            }
        }
        // Grouping dimensions with no chosen values get empty arrays so the calculation groups by
        // them; the organisation and period ids override any chosen values for those two
        // dimensions.
        Map<Long, Object[]> dimFilters = toDimFilters(root, dimensions, param.getDimFilters(), param.getOrgId(),
                param.getPeriodId(), groupDimNums);
        IndexDetail detail = new IndexDetail();
        detail.setIndexName(root.getIndexName());
        // Maps dimension numbers to models, used both to pick out which dataset fields are
        // dimensions and to turn member keys into names.
        Map<String, Dimension> dimensionMap = new HashMap<>(dimensions.size());
        for (DynamicObject dimension : dimensions) {
            dimensionMap.put(dimension.getString("number"), Dimension.create(dimension));
        }
        String indexField = root.getIndexNumber();
        // The name cache lives for this call only and is shared by all rows, so each member is
        // loaded at most once.
        Map<String, String> names = new HashMap<>(64);
        // try-with-resources closes the dataset even if reading a row fails; the comparison code
        // is the same one calculate uses.
        try (DataSet dataSet = FasIndexHelper.queryFasIndexData(new QueryFasIndexParam(param.getFasIndexId(),
                FAFComparisonEnum.C_00.getCode(), dimFilters))) {
            List<String> dimFields = new ArrayList<>(4);
            // A field becomes a column only when its name is a dimension number; dimension columns
            // follow the dataset's field order and use its alias as the title, and the value
            // column is added last.
            for (Field field : dataSet.getRowMeta().getFields()) {
                if (dimensionMap.containsKey(field.getName())) {
                    dimFields.add(field.getName());
                    detail.getColumns().add(column(field.getName(), field.getAlias()));
                }
            }
            detail.getColumns().add(column(VALUE_KEY, root.getIndexName()));
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> item = new LinkedHashMap<>(dimFields.size() + 1);
                for (String dimField : dimFields) {
                    item.put(dimField, memberName(dimensionMap.get(dimField), row.get(dimField), names));
                }
                // A row whose value converts to null keeps the null and is left out of the total.
                BigDecimal value = FAFIndex.toDecimal(row.get(indexField));
                item.put(VALUE_KEY, value);
                if (value != null) {
                    // The total starts at zero, so with no rows or no values it is zero rather
                    // than null.
                    detail.setTotal(detail.getTotal().add(value));
                }
                detail.getRows().add(item);
            }
        }
        return detail;
    }

    /**
     * 导出维度构成明细，返回下载地址
     */
    public String downloadIndexDetail(QueryIndexDetailParam param) {
        // The detail is queried again here, so the file holds the same names and values the page
        // shows.
        IndexDetail detail = queryIndexDetailData(param);
        List<Object[]> datas = new ArrayList<>(detail.getRows().size());
        for (Map<String, Object> row : detail.getRows()) {
            // Each row is laid out in column order by looking its values up by column number;
            // database dimensions hold member names, not keys.
            Object[] data = new Object[detail.getColumns().size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = row.get(detail.getColumns().get(i).getNumber());
            }
            datas.add(data);
        }
        return ExcelHelper.createExcel(detail.getColumns(), datas, detail.getIndexName()
                + ResManager.loadKDString("维度构成明细", "ComposeIndexDataService_1", "macc-iba-business"));
    }

    /**
     * 指标血缘：指标及其公式逐层引用的指标，按维度取值各自试算；每行 {level, id, parentId, number, name, value}，
     * 父指标在前
     */
    public List<Map<String, Object>> queryIndexSourceData(QueryIndexSourceParam param) {
        if (param.getFasIndexId() == null) {
            throw new KDBizException(ResManager.loadKDString("指标不能为空。", "ComposeIndexDataService_0", "macc-iba-business"));
        }
        FAFIndex root = FAFIndexDynamicObject.create(param.getFasIndexId()).getRoot();
        List<Map<String, Object>> rows = new ArrayList<>(8);
        // The walk starts at the root with level 0 and no parent.
        collectSource(root, null, 0, param.getDimFilters(), rows);
        return rows;
    }

    /**
     * Depth-first and pre-order, so every parent row comes before its children; an index that is
     * referenced in several places is calculated and listed again under each of them.
     */
    private void collectSource(FAFIndex index, Object parentId, int level, Map<String, Object[]> byNumber,
                               List<Map<String, Object>> rows) {
        Map<String, Object> row = new LinkedHashMap<>(8);
        row.put("level", level);
        // Ids are stored as strings, and ComposeIndexFrontService matches each parentId to these
        // strings to build the tree.
        row.put("id", String.valueOf(index.getPkValue()));
        row.put("parentId", parentId == null ? null : String.valueOf(parentId));
        row.put("number", index.getNumber());
        row.put("name", index.getIndexName());
        row.put("composite", index.isComposite());
        List<DynamicObject> dimensions = FAFIndexBusinessHelper.loadAllDimensions(new Object[]{index.getPkValue()});
        // Filters are rebuilt against each index's own dimensions, so values for dimensions the
        // index lacks are ignored; with no organisation, period or grouping dimensions, only the
        // chosen dimension values constrain the calculation.
        Map<Long, Object[]> dimFilters = toDimFilters(index, dimensions, byNumber, null, null, new ArrayList<>(0));
        row.put(VALUE_KEY, calculate(index.getPkValue(), dimFilters));
        rows.add(row);
        for (FAFIndex child : index.getChildren()) {
            collectSource(child, index.getPkValue(), level + 1, byNumber, rows);
        }
    }

    /**
     * 导出指标血缘明细，返回下载地址
     */
    public String downloadIndexSource(QueryIndexSourceParam param) {
        List<Map<String, Object>> rows = queryIndexSourceData(param);
        List<ExcelColumn> columns = new ArrayList<>(4);
        columns.add(column("level", ResManager.loadKDString("层级", "ComposeIndexDataService_2", "macc-iba-business")));
        columns.add(column("number", ResManager.loadKDString("指标编码", "ComposeIndexDataService_3", "macc-iba-business")));
        columns.add(column("name", ResManager.loadKDString("指标名称", "ComposeIndexDataService_4", "macc-iba-business")));
        columns.add(column(VALUE_KEY, ResManager.loadKDString("指标值", "ComposeIndexDataService_5", "macc-iba-business")));
        List<Object[]> datas = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            datas.add(new Object[]{row.get("level"), row.get("number"), row.get("name"), row.get(VALUE_KEY)});
        }
        // collectSource always adds the root row first, so the file is named after the root index.
        String name = rows.isEmpty() ? "" : String.valueOf(rows.get(0).get("name"));
        return ExcelHelper.createExcel(columns, datas, name
                + ResManager.loadKDString("指标血缘明细", "ComposeIndexDataService_6", "macc-iba-business"));
    }

    /**
     * 试算指标原值，多行时合计；没有值时为 null
     */
    public BigDecimal calculate(Object fasIndexId, Map<Long, Object[]> dimFilters) {
        // The total stays null until the first non-null value, so null means there is no value;
        // for example rows 3, null and 4 give 7, and all-null rows give null.
        BigDecimal total = null;
        FAFIndex root = FAFIndexDynamicObject.create(fasIndexId).getRoot();
        String indexField = root.getIndexNumber();
        // The id is passed as an Object and converted with FAFIndex.toLong for the query
        // parameter.
        try (DataSet dataSet = FasIndexHelper.queryFasIndexData(new QueryFasIndexParam(FAFIndex.toLong(fasIndexId),
                FAFComparisonEnum.C_00.getCode(), dimFilters))) {
            while (dataSet.hasNext()) {
                BigDecimal value = FAFIndex.toDecimal(dataSet.next().get(indexField));
                if (value != null) {
                    total = total == null ? value : total.add(value);
                }
            }
        }
        return total;
    }

    /**
     * 维度编码的取值转为按维度主键的计算参数：只保留指标有的维度；组织、期间取给定值；
     * groupDimNums 中未过滤的维度以空数组参与分组
     */
    public Map<Long, Object[]> toDimFilters(FAFIndex index, List<DynamicObject> dimensions, Map<String, Object[]> byNumber,
                                            Long orgId, Long periodId, Collection<String> groupDimNums) {
        // Insertion order follows the index's dimension order; keys are dimension ids.
        Map<Long, Object[]> dimFilters = new LinkedHashMap<>(8);
        for (DynamicObject dimensionDy : dimensions) {
            Dimension dimension = Dimension.create(dimensionDy);
            String number = dimension.getNumber();
            Object[] values = byNumber == null ? null : byNumber.get(number);
            // Dimensions with chosen values get converted member values; grouping dimensions
            // without values get an empty array; any other dimension is left out entirely.
            if (values != null && values.length > 0) {
                dimFilters.put(dimension.getID(), toMemberValues(dimension, values));
            } else if (groupDimNums.contains(number)) {
                dimFilters.put(dimension.getID(), new Object[0]);
            }
        }
        Dimension org = index.getOrg();
        // The organisation and period are applied after the loop, so a non-zero id replaces
        // whatever byNumber gave those dimensions; for example number filters on the organisation
        // plus orgId 5 end up as {5}. A null or zero id leaves the loop's entry as it was.
        if (orgId != null && orgId != 0L && org != null) {
            dimFilters.put(org.getID(), new Object[]{orgId});
        }
        Dimension period = index.getPeriod();
        if (periodId != null && periodId != 0L && period != null) {
            dimFilters.put(period.getID(), new Object[]{periodId});
        }
        return dimFilters;
    }

    /**
     * 基础资料维度的取值：数字为主键，其他按编码查主键；其他维度为原值
     */
    private Object[] toMemberValues(Dimension dimension, Object[] values) {
        // Only database dimensions have a source entity; values of other dimensions are kept as
        // given.
        String entity = FAFIndex.isDataBase(dimension) ? FAFIndex.sourceEntityNumber(dimension) : null;
        List<Object> result = new ArrayList<>(values.length);
        for (Object value : values) {
            // Null values are dropped.
            if (value == null) {
                continue;
            }
            String text = String.valueOf(value);
            if (entity == null) {
                result.add(value);
            } else if (text.matches("-?\\d+")) {
                result.add(Long.parseLong(text));
            } else {
                // Other text is looked up by number in the cached entity, and a number with no
                // match adds nothing.
                DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(entity,
                        new QFilter[]{new QFilter("number", "=", text)});
                if (member != null) {
                    result.add(member.getPkValue());
                }
            }
        }
        return result.toArray();
    }

    /**
     * Nulls and values of non-database dimensions come back unchanged; members are cached under
     * "entity#value", and a member that cannot be found shows the value's own text.
     */
    private Object memberName(Dimension dimension, Object value, Map<String, String> names) {
        if (value == null || dimension == null || !FAFIndex.isDataBase(dimension)) {
            return value;
        }
        String entity = FAFIndex.sourceEntityNumber(dimension);
        String key = entity + "#" + value;
        if (!names.containsKey(key)) {
            DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(value, entity);
            names.put(key, member == null ? String.valueOf(value) : member.getString("name"));
        }
        return names.get(key);
    }

    private static ExcelColumn column(String number, String name) {
        ExcelColumn column = new ExcelColumn();
        column.setNumber(number);
        column.setName(name);
        return column;
    }

    /**
     * 维度构成明细：列、行与指标值合计
     */
    public static class IndexDetail {
        private String indexName;
        /**
         * The columns and rows lists are final and handed out by the getters, which callers fill
         * in place.
         */
        private final List<ExcelColumn> columns = new ArrayList<>(8);
        private final List<Map<String, Object>> rows = new ArrayList<>(16);
        /**
         * Starts at zero, and queryIndexDetailData adds to it row by row.
         */
        private BigDecimal total = BigDecimal.ZERO;

        public String getIndexName() {
            return indexName;
        }

        public void setIndexName(String indexName) {
            this.indexName = indexName;
        }

        public List<ExcelColumn> getColumns() {
            return columns;
        }

        public List<Map<String, Object>> getRows() {
            return rows;
        }

        public BigDecimal getTotal() {
            return total;
        }

        public void setTotal(BigDecimal total) {
            this.total = total;
        }
    }
}

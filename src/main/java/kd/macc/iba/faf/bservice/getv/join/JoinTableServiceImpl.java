/*
 * Runs the trial query of a bill-sourced get-value model: every source bill is queried for the
 * fields its dimension, measure and join rows name (within the bill's own filter), the bills are
 * joined along the join relation (each row: left bill.field = right bill.field, starting from the
 * first left bill), and the result carries one column per dimension and measure, named by its
 * number.
 */
package kd.macc.iba.faf.bservice.getv.join;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;

public class JoinTableServiceImpl {

    /**
     * Key of the Algo context that toDataSet builds the result data set under.
     */
    private static final String ALGO_KEY = "faf.getv.jointable.testquery";

    /**
     * Names under which the DTO's rowMetaMap and datasMap hold the filter, dimension and measure
     * entries; they must match the keys the stored JSON uses.
     */
    public static final String ENTRY_FILTER = "entryentityfilter";
    public static final String ENTRY_DIMENSION = "entryentitydimension";
    public static final String ENTRY_MEASURE = "entryentitymeasure";

    private final JoinTableDTO dto;
    /**
     * Filled by readColumns during testQuery and read by buildColumns, so buildColumns only has
     * columns after a query. columnTypes is set by toDataSet and matches columns by index.
     */
    private final List<OutColumn> columns = new ArrayList<>();
    private DataType[] columnTypes;

    /**
     * A blank JSON is rejected at once; the DTO is parsed only here and shared by every later
     * query.
     */
    public JoinTableServiceImpl(String dtoJson) {
        if (StringUtils.isBlank(dtoJson)) {
            throw new KDBizException(ResManager.loadKDString("取数配置为空。", "JoinTableServiceImpl_0", "macc-iba-formplugin"));
        }
        this.dto = SerializationUtils.fromJsonString(dtoJson, JoinTableDTO.class);
    }

    /**
     * The joined rows of the source bills.
     */
    public DataSet testQuery() {
        // Cleared so that calling testQuery again does not add the same columns a second time.
        columns.clear();
        List<String> bills = new ArrayList<>();
        for (Object bill : dto.getSourcebill()) {
            // Ids are compared as text; null or blank entries in the source bill list are dropped.
            if (bill != null && StringUtils.isNotBlank(String.valueOf(bill))) {
                bills.add(String.valueOf(bill));
            }
        }
        if (bills.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择“来源单据”。", "JoinTableServiceImpl_1", "macc-iba-formplugin"));
        }
        // The first bill is the default for dimension and measure rows that name no bill;
        // readColumns throws when no row gives a column.
        readColumns(bills.get(0));
        JoinTableRelation relation = null;
        // One bill needs no join. With two or more, a relation with at least one row is required.
        if (bills.size() > 1) {
            relation = StringUtils.isBlank(dto.getJointablerelationv()) ? null
                    : SerializationUtils.fromJsonString(dto.getJointablerelationv(), JoinTableRelation.class);
            if (relation == null || relation.getDatas().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请先定义“拼接关系”。", "JoinTableServiceImpl_2", "macc-iba-formplugin"));
            }
        }

        // fields every bill is queried for
        Map<String, Set<String>> billFields = new LinkedHashMap<>();
        for (String bill : bills) {
            billFields.put(bill, new LinkedHashSet<>());
        }
        // A column whose bill is not among the source bills still gets a field set through
        // fieldsOf, so that bill is queried too.
        for (OutColumn column : columns) {
            fieldsOf(billFields, column.bill).add(column.path);
        }
        if (relation != null) {
            // Join fields are added to the query lists; without them the join keys would be absent
            // from the rows.
            for (String[] row : relation.getDatas()) {
                fieldsOf(billFields, relation.getValue(row, "leftbill")).add(relation.getValue(row, "leftfieldv"));
                fieldsOf(billFields, relation.getValue(row, "rightbill")).add(relation.getValue(row, "rightfieldv"));
            }
        }
        Map<String, QFilter> billFilters = readFilters();

        Map<String, List<Map<String, Object>>> billRows = new HashMap<>();
        // Each bill is queried once, with every field it needs and its own filter, if any.
        for (Map.Entry<String, Set<String>> entry : billFields.entrySet()) {
            billRows.put(entry.getKey(), queryBill(entry.getKey(), entry.getValue(), billFilters.get(entry.getKey())));
        }

        List<Map<String, Object>> joined;
        if (relation == null) {
            joined = billRows.get(bills.get(0));
        } else {
            // The chain starts from firstleftbill, or else from the left bill of the first row.
            // For rows A.x=B.y and B.z=C.w, A's rows are joined with B's on A#x=B#y, then the
            // result with C's on B#z=C#w; this works because merged rows already carry B's keys.
            String first = StringUtils.isNotBlank(relation.getFirstleftbill()) ? relation.getFirstleftbill()
                    : relation.getValue(relation.getDatas().get(0), "leftbill");
            joined = billRows.getOrDefault(first, new ArrayList<>());
            for (String[] row : relation.getDatas()) {
                String rightBill = relation.getValue(row, "rightbill");
                joined = join(joined, key(relation.getValue(row, "leftbill"), relation.getValue(row, "leftfieldv")),
                        billRows.getOrDefault(rightBill, new ArrayList<>()),
                        key(rightBill, relation.getValue(row, "rightfieldv")));
            }
        }
        return toDataSet(joined);
    }

    /**
     * One column per dimension and measure of the last query (before any query: none).
     */
    public List<AbstractReportColumn> buildColumns() {
        // Columns keep their order: dimensions first, then measures. Each field key is the
        // dimension or measure number.
        List<AbstractReportColumn> list = new ArrayList<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            OutColumn column = columns.get(i);
            ReportColumn reportColumn = new ReportColumn();
            reportColumn.setFieldKey(column.alias);
            // Before any query columnTypes is null, so every column is reported as text.
            reportColumn.setFieldType(fieldType(columnTypes == null ? null : columnTypes[i]));
            reportColumn.setCaption(new LocaleString(column.caption));
            list.add(reportColumn);
        }
        return list;
    }

    /**
     * Maps the result column's data type to the report's field type; any other type, or none,
     * gives "text".
     */
    private static String fieldType(DataType type) {
        if (type == DataType.BigDecimalType) {
            return "decimal";
        }
        if (type == DataType.LongType || type == DataType.IntegerType) {
            return "integer";
        }
        if (type == DataType.DateType || type == DataType.TimestampType) {
            return "date";
        }
        if (type == DataType.BooleanType) {
            return "checkbox";
        }
        return "text";
    }

    private static Set<String> fieldsOf(Map<String, Set<String>> billFields, String bill) {
        return billFields.computeIfAbsent(bill, k -> new LinkedHashSet<>());
    }

    /**
     * Row keys are "bill#path", e.g. "bill1#material.number", so the same path read from two bills
     * stays apart in merged rows.
     */
    private static String key(String bill, String path) {
        return bill + "#" + path;
    }

    /**
     * Output columns from the dimension and measure entries; a row with no bill takes the first.
     */
    private void readColumns(String defaultBill) {
        // A row without a dimension or a mapped field path gives no column.
        for (Map<String, Object> row : dto.getRows(ENTRY_DIMENSION)) {
            Object dimensionId = row.get("dimension.id");
            String path = str(row.get("billfieldv"));
            if (dimensionId == null || StringUtils.isBlank(path)) {
                continue;
            }
            Dimension dimension = Dimension.create(dimensionId);
            // A blank mapped bill falls back to the first source bill.
            String bill = StringUtils.isBlank(str(row.get("mapbill.id"))) ? defaultBill : str(row.get("mapbill.id"));
            columns.add(new OutColumn(dimension.getNumber(), dimension.getName(), bill, path, false));
        }
        for (Map<String, Object> row : dto.getRows(ENTRY_MEASURE)) {
            Object measureId = row.get("measure.id");
            String path = str(row.get("measuremapbillfieldv"));
            if (measureId == null || StringUtils.isBlank(path)) {
                continue;
            }
            // Measures are flagged so that toDataSet types them as BigDecimal, whatever their
            // values are.
            Measure measure = Measure.create(measureId);
            String bill = StringUtils.isBlank(str(row.get("measuremapbill.id"))) ? defaultBill : str(row.get("measuremapbill.id"));
            columns.add(new OutColumn(measure.getNumber(), measure.getName(), bill, path, true));
        }
        if (columns.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先设置维度或度量的“对应字段”。", "JoinTableServiceImpl_3", "macc-iba-formplugin"));
        }
    }

    /**
     * Each bill's filter from the filter entry (a saved filter condition over the bill).
     */
    private Map<String, QFilter> readFilters() {
        Map<String, QFilter> filters = new HashMap<>();
        for (Map<String, Object> row : dto.getRows(ENTRY_FILTER)) {
            String bill = str(row.get("filterbill.id"));
            String json = str(row.get("filterv"));
            if (StringUtils.isBlank(bill) || StringUtils.isBlank(json)) {
                continue;
            }
            FilterCondition condition = SerializationUtils.fromJsonString(json, FilterCondition.class);
            // A condition without filter rows adds no restriction to its bill.
            if (condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
                continue;
            }
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(bill), condition);
            builder.buildFilter(false);
            QFilter filter = builder.getQFilter();
            if (filter != null) {
                // Several filter rows for one bill are combined with AND.
                filters.merge(bill, filter, QFilter::and);
            }
        }
        return filters;
    }

    private static List<Map<String, Object>> queryBill(String bill, Set<String> fields, QFilter filter) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Removes blank or null paths from the caller's own set. A bill left with no fields gives
        // no rows, so any join with it gives no rows.
        fields.removeIf(StringUtils::isBlank);
        if (fields.isEmpty()) {
            return rows;
        }
        // No filter means an empty array, so every row of the bill is read.
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        // The fields are joined with commas into one select list, e.g. "material.number,qty".
        DynamicObjectCollection result = QueryServiceHelper.query(bill, String.join(",", fields), filters);
        for (DynamicObject dy : result) {
            Map<String, Object> row = new HashMap<>();
            for (String field : fields) {
                Object value = dy.get(field);
                // Base-data values are reduced to their primary key, so joins and output compare
                // ids rather than objects.
                row.put(key(bill, field), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Inner join of the rows so far with a bill's rows on leftKey = rightKey.
     */
    private static List<Map<String, Object>> join(List<Map<String, Object>> left, String leftKey,
            List<Map<String, Object>> right, String rightKey) {
        // Hash join: the right rows are indexed by key value, and rows with a null key can never
        // match.
        Map<String, List<Map<String, Object>>> index = new HashMap<>();
        for (Map<String, Object> row : right) {
            Object value = row.get(rightKey);
            if (value != null) {
                // Values are compared as text, so the Long 5 and the Integer 5 match, while the
                // BigDecimal 5.00 and 5 do not.
                index.computeIfAbsent(String.valueOf(value), k -> new ArrayList<>()).add(row);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : left) {
            Object value = row.get(leftKey);
            if (value == null) {
                continue;
            }
            // Each left row pairs with every right row of equal value: two left rows and three
            // right rows holding 7 give six rows. A left row without a match is dropped.
            for (Map<String, Object> match : index.getOrDefault(String.valueOf(value), new ArrayList<>())) {
                Map<String, Object> merged = new HashMap<>(row);
                // When a key appears in both rows, the right row's value is kept.
                merged.putAll(match);
                result.add(merged);
            }
        }
        return result;
    }

    private DataSet toDataSet(List<Map<String, Object>> rows) {
        // A measure is always typed BigDecimal. Every other column takes the type of its first
        // non-null value.
        columnTypes = new DataType[columns.size()];
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            OutColumn column = columns.get(i);
            columnTypes[i] = column.measure ? DataType.BigDecimalType : typeOf(rows, key(column.bill, column.path));
            fields[i] = new Field(column.alias, columnTypes[i]);
        }
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(new RowMeta(fields));
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                OutColumn column = columns.get(i);
                values[i] = convert(row.get(key(column.bill, column.path)), columnTypes[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * The first non-null value decides the type. Long, Integer and Short give Long, any other
     * Number gives BigDecimal, then Date, Boolean, and everything else String. No rows, or only
     * nulls, give String.
     */
    private static DataType typeOf(List<Map<String, Object>> rows, String key) {
        for (Map<String, Object> row : rows) {
            Object value = row.get(key);
            if (value == null) {
                continue;
            }
            if (value instanceof Long || value instanceof Integer || value instanceof Short) {
                return DataType.LongType;
            }
            if (value instanceof Number) {
                return DataType.BigDecimalType;
            }
            if (value instanceof Date) {
                return DataType.DateType;
            }
            if (value instanceof Boolean) {
                return DataType.BooleanType;
            }
            return DataType.StringType;
        }
        return DataType.StringType;
    }

    private static Object convert(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        if (type == DataType.BigDecimalType) {
            // Converts through text, so a Double 1.5 becomes the BigDecimal 1.5.
            return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value));
        }
        if (type == DataType.LongType) {
            // A number is truncated by longValue, so 2.7 becomes 2; text is parsed as a long.
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
        }
        if (type == DataType.StringType) {
            return String.valueOf(value);
        }
        // Date and Boolean values pass through as read.
        return value;
    }

    private static String str(Object value) {
        // Null stays null rather than the text "null", so the isBlank checks treat it as blank.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * One output column: its alias (the number) is the field key, and the caption falls back to
     * the alias when the name is null.
     */
    private static final class OutColumn {
        private final String alias;
        private final String caption;
        private final String bill;
        private final String path;
        private final boolean measure;

        private OutColumn(String alias, String caption, String bill, String path, boolean measure) {
            this.alias = alias;
            this.caption = Objects.toString(caption, alias);
            this.bill = bill;
            this.path = path;
            this.measure = measure;
        }
    }
}

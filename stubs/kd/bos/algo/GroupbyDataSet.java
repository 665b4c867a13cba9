// Stands in for the platform's GroupbyDataSet: groups a DataSet's rows by key fields (in order of first
// appearance) and computes sum, count, max, min, custom aggregates or a GroupReduceFunction per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.Expression;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<Object[]> aggs = new ArrayList<>(); // {kind, field expression or null, alias, CustomAggFunction}

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    private GroupbyDataSet add(String kind, String field, String alias, CustomAggFunction<?> function) {
        aggs.add(new Object[]{kind, field, alias, function});
        return this;
    }

    /** Sum of the field (nulls skipped; null when all are null), named as the field. */
    public GroupbyDataSet sum(String field) {
        return sum(field, DataSet.exprAndAlias(field)[1] != null ? DataSet.exprAndAlias(field)[1] : field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", DataSet.exprAndAlias(field)[0], alias, null);
    }

    public GroupbyDataSet count(String alias) {
        return add("count", null, alias, null);
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias, null);
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias, null);
    }

    /** Folds the field's values of each group through the custom aggregate. */
    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        return add("agg", field, alias, function);
    }

    private Map<List<Object>, List<Object[]>> groups(Expression[] keyExprs) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rest()) {
            List<Object> key = new ArrayList<>();
            for (Expression e : keyExprs) {
                key.add(DataSet.norm(e.eval(row)));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    private Expression[] keyExpressions() {
        Expression[] exprs = new Expression[groupFields.length];
        for (int i = 0; i < exprs.length; i++) {
            exprs[i] = Expression.parse(groupFields[i], source.getRowMeta());
        }
        return exprs;
    }

    /** Calls the function once per group with copies of the group's rows; its output rows make the result. */
    public DataSet reduceGroup(GroupReduceFunction function) {
        RowMeta meta = source.getRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups(keyExpressions()).values()) {
            List<RowX> rows = new ArrayList<>(group.size());
            for (Object[] row : group) {
                rows.add(new RowX(row.clone(), meta));
            }
            function.reduce(rows, row -> out.add(row.values()));
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Expression[] keys = keyExpressions();
        Expression[] values = new Expression[aggs.size()];
        for (int i = 0; i < values.length; i++) {
            String field = (String) aggs.get(i)[1];
            values[i] = field == null ? null : Expression.parse(field, meta);
        }
        Map<List<Object>, List<Object[]>> groups = groups(keys);
        if (groups.isEmpty() && keys.length == 0) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] row = new Object[keys.length + values.length];
            Object[] first = group.isEmpty() ? null : group.get(0);
            for (int k = 0; k < keys.length; k++) {
                row[k] = first == null ? null : keys[k].eval(first);
            }
            for (int a = 0; a < values.length; a++) {
                row[keys.length + a] = aggregate(aggs.get(a), values[a], group);
            }
            out.add(row);
        }
        Field[] fields = new Field[keys.length + values.length];
        for (int k = 0; k < keys.length; k++) {
            int index = keys[k].getFieldIndex();
            fields[k] = new Field(index >= 0 ? meta.getField(index).getName() : groupFields[k],
                    DataSet.typeOf(keys[k].getDataType(), out, k));
        }
        for (int a = 0; a < values.length; a++) {
            fields[keys.length + a] = new Field((String) aggs.get(a)[2],
                    DataSet.typeOf(resultType(aggs.get(a), values[a]), out, keys.length + a));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private static DataType resultType(Object[] agg, Expression value) {
        switch ((String) agg[0]) {
            case "count":
                return DataType.LongType;
            case "sum": {
                DataType t = value.getDataType();
                return t == DataType.IntegerType || t == DataType.LongType ? DataType.LongType
                        : t == DataType.AnyType ? DataType.AnyType : DataType.BigDecimalType;
            }
            case "agg":
                return ((CustomAggFunction<?>) agg[3]).getResultDataType();
            default:
                return value.getDataType();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(Object[] agg, Expression value, List<Object[]> group) {
        String kind = (String) agg[0];
        if ("count".equals(kind)) {
            return (long) group.size();
        }
        if ("agg".equals(kind)) {
            CustomAggFunction function = (CustomAggFunction) agg[3];
            Object acc = function.newAggregator();
            for (Object[] row : group) {
                acc = function.addValue(acc, value.eval(row));
            }
            return function.getResult(acc);
        }
        Object result = null;
        BigDecimal total = null;
        boolean integral = true;
        for (Object[] row : group) {
            Object v = value.eval(row);
            if (v == null) {
                continue;
            }
            if ("max".equals(kind)) {
                result = result == null || Expression.compare(v, result) > 0 ? v : result;
            } else if ("min".equals(kind)) {
                result = result == null || Expression.compare(v, result) < 0 ? v : result;
            } else {
                integral &= v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
                BigDecimal d = (BigDecimal) DataType.BigDecimalType.convert(v);
                total = total == null ? d : total.add(d);
            }
        }
        if ("sum".equals(kind)) {
            return total == null ? null : integral ? total.longValue() : total;
        }
        return result;
    }
}

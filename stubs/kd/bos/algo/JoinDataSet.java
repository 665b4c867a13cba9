// Stands in for the platform's JoinDataSet: joins two DataSets on equal key fields (inner or left)
// and selects fields of either side ("field" or "expression as alias").
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.dataset.Expression;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean leftOuter;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    /** A pair of key fields that must be equal (numbers by value); may be called more than once. */
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields;
        String[] rf = rightFields;
        if (lf == null) {
            lf = lm.getFieldNames();
            Set<String> taken = new HashSet<>();
            for (String name : lf) {
                taken.add(name.toLowerCase());
            }
            List<String> rest = new ArrayList<>();
            for (String name : rm.getFieldNames()) {
                if (!taken.contains(name.toLowerCase())) {
                    rest.add(name);
                }
            }
            rf = rest.toArray(new String[0]);
        }
        if (rf == null) {
            rf = new String[0];
        }
        Expression[] lk = new Expression[on.size()];
        Expression[] rk = new Expression[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lk[i] = Expression.parse(on.get(i)[0], lm);
            rk[i] = Expression.parse(on.get(i)[1], rm);
        }
        List<Object[]> rightRows = right.rest();
        Map<List<Object>, List<Integer>> index = new LinkedHashMap<>();
        for (int r = 0; r < rightRows.size(); r++) {
            List<Object> key = key(rk, rightRows.get(r));
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] l : left.rest()) {
            List<Object> key = key(lk, l);
            List<Integer> hits = key == null ? null : index.get(key);
            if (hits != null) {
                for (int r : hits) {
                    pairs.add(new Object[][]{l, rightRows.get(r)});
                }
            } else if (leftOuter) {
                pairs.add(new Object[][]{l, null});
            }
        }
        List<Expression> exprs = new ArrayList<>();
        List<Boolean> sides = new ArrayList<>();
        List<String> names = new ArrayList<>();
        collect(lf, lm, true, exprs, sides, names);
        collect(rf, rm, false, exprs, sides, names);
        List<Object[]> out = new ArrayList<>(pairs.size());
        for (Object[][] pair : pairs) {
            Object[] row = new Object[exprs.size()];
            for (int i = 0; i < row.length; i++) {
                Object[] side = sides.get(i) ? pair[0] : pair[1];
                row[i] = side == null ? null : exprs.get(i).eval(side);
            }
            out.add(row);
        }
        Field[] fields = new Field[exprs.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), DataSet.typeOf(exprs.get(i).getDataType(), out, i));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private static void collect(String[] items, RowMeta meta, boolean isLeft, List<Expression> exprs,
            List<Boolean> sides, List<String> names) {
        List<String> all = new ArrayList<>();
        for (String item : items) {
            if ("*".equals(item.trim())) {
                all.addAll(Arrays.asList(meta.getFieldNames()));
            } else {
                all.addAll(DataSet.splitTopLevel(item));
            }
        }
        for (String item : all) {
            String[] exprAndAlias = DataSet.exprAndAlias(item);
            Expression expr = Expression.parse(exprAndAlias[0], meta);
            exprs.add(expr);
            sides.add(isLeft);
            names.add(exprAndAlias[1] != null ? exprAndAlias[1]
                    : expr.getFieldIndex() >= 0 ? meta.getField(expr.getFieldIndex()).getName() : exprAndAlias[0]);
        }
    }

    /** The normalised key of a row, or null when a key value is null (null never joins). */
    private static List<Object> key(Expression[] exprs, Object[] row) {
        List<Object> key = new ArrayList<>(exprs.length);
        for (Expression e : exprs) {
            Object v = e.eval(row);
            if (v == null) {
                return null;
            }
            key.add(DataSet.norm(v));
        }
        return key;
    }
}

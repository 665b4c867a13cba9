/*
 * A composite index: a formula (indexformula) over other indexes (indexformulaargs). It is split
 * only by the dimensions all its argument indexes share; org and period are the first argument's.
 */
package kd.macc.iba.faf.bservice.index;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.system.Dimension;

/**
 * Dimensions, org and period are all derived from the argument list, which is rebuilt from the
 * record through the factory on every call and never cached.
 */
public class CIndex extends Index {

    public CIndex(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * The indexes the formula uses.
     */
    public List<Index> getArgIndexes() {
        List<Index> list = new ArrayList<>();
        DynamicObjectCollection rows = dynamic.getDynamicObjectCollection("indexformulaargs");
        if (rows == null) {
            return list;
        }
        // Rows keep their order, so the first kept row gives org and period; a row with neither a
        // loaded record in fbasedataid nor an id in fbasedataid_id is passed over.
        for (DynamicObject row : rows) {
            Object arg = row.get("fbasedataid");
            if (arg == null) {
                arg = row.get("fbasedataid_id");
            }
            if (arg != null) {
                Object pk = arg instanceof DynamicObject ? ((DynamicObject) arg).getPkValue() : arg;
                // Pks are compared as strings, so a numeric id and its text form match; skipping a
                // direct self-reference keeps getDimensions, getOrg and getPeriod from calling
                // themselves through their own argument list.
                if (String.valueOf(pk).equals(String.valueOf(getPkValue()))) {
                    continue;
                }
                list.add(BusinessDynamicFactory.createIndex(arg));
            }
        }
        return list;
    }

    private Index firstArg() {
        List<Index> args = getArgIndexes();
        // Unlike getDimensions, which answers an empty list when there are no arguments, the org
        // and period lookups fail here with a business error naming the index.
        if (args.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”的计算公式未引用任何指标。", "CIndex_0",
                    "macc-iba-formplugin"), getName()));
        }
        return args.get(0);
    }

    @Override
    public List<Dimension> getDimensions() {
        List<Index> args = getArgIndexes();
        List<Dimension> result = new ArrayList<>();
        if (args.isEmpty()) {
            return result;
        }
        result.addAll(args.get(0).getDimensions());
        // Each later argument drops the dimensions it lacks, and the first argument's order is
        // kept: arguments split by org, period, product and by org, period give org, period.
        for (int i = 1; i < args.size(); i++) {
            Set<Object> pks = new HashSet<>();
            for (Object pk : args.get(i).getDimensionPks()) {
                pks.add(String.valueOf(pk));
            }
            result.removeIf(dimension -> !pks.contains(String.valueOf(dimension.getPkValue())));
        }
        return result;
    }

    @Override
    public Dimension getOrg() {
        return firstArg().getOrg();
    }

    @Override
    public Dimension getPeriod() {
        return firstArg().getPeriod();
    }
}

/*
 * An analysis index (entity iba_fasindex): an elementary index over a source model (EIndex) or a
 * composite index worked out by a formula of other indexes (CIndex). Both answer the dimensions
 * their values are split by, with the org and period ones singled out.
 */
package kd.macc.iba.faf.bservice.index;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.system.Dimension;

public abstract class Index extends BusinessDynamic {

    public static final String ENTITY = "iba_fasindex";

    protected Index(DynamicObject dynamic) {
        super(dynamic);
    }

    public abstract List<Dimension> getDimensions();

    public abstract Dimension getOrg();

    public abstract Dimension getPeriod();

    public Set<Object> getDimensionPks() {
        Set<Object> set = new LinkedHashSet<>();
        for (Dimension dimension : getDimensions()) {
            set.add(dimension.getPkValue());
        }
        return set;
    }

    public Long getSystemPk() {
        Object system = dynamic.get("system");
        Object pk = system instanceof DynamicObject ? ((DynamicObject) system).getPkValue() : system;
        if (pk == null) {
            return null;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(String.valueOf(pk));
    }

    public int getPrecision() {
        String precision = dynamic.getString("precision");
        if (precision == null || precision.trim().isEmpty()) {
            return 2;
        }
        try {
            return Integer.parseInt(precision.trim());
        } catch (NumberFormatException ex) {
            return 2;
        }
    }
}

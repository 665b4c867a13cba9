/*
 * A measure of an analysis model (an iba_measure record): ordinary or calculated, with its
 * precision.
 */
package kd.macc.iba.faf.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.enums.MeasureTypeEnum;

public class Measure {

    /** Precision of a measure that sets none. */
    private static final int DEFAULT_PRECISION = 2;

    private final DynamicObject dynamic;

    public Measure(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public String getName() {
        return dynamic.getString("name");
    }

    /**
     * True for an ordinary measure, whose values are stored; a calculated one is worked out.
     */
    public boolean isOrdMeasure() {
        return MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(dynamic.getString("measuretype"));
    }

    public Integer getPrecision() {
        if (dynamic.containsProperty("precision") && dynamic.get("precision") != null
                && !String.valueOf(dynamic.get("precision")).trim().isEmpty()) {
            return Integer.valueOf(String.valueOf(dynamic.get("precision")).trim());
        }
        return DEFAULT_PRECISION;
    }
}

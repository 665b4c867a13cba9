/*
 * A measure of an analysis system (entity iba_measure): ordinary or calculated, with its
 * precision.
 */
package kd.macc.iba.faf.bservice.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.enums.MeasureTypeEnum;

public class Measure extends BusinessDynamic {

    public static final String ENTITY = "iba_measure";

    protected Measure(DynamicObject dynamic) {
        super(dynamic);
    }

    public static Measure create(Object pkOrDynamic) {
        DynamicObject dy = load(pkOrDynamic, ENTITY);
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("度量（%s）不存在。", "Measure_0",
                    "macc-iba-formplugin"), pkOrDynamic));
        }
        return new Measure(dy);
    }

    /**
     * True for a calculated measure, whose value is worked out from other measures.
     */
    public boolean isCalc() {
        return MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(dynamic.getString("measuretype"));
    }
}

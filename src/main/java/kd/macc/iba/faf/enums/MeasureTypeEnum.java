/*
 * Measure types (measuretype): "0" an ordinary measure, "1" a calculated one, worked out by its
 * aggregation. The measure classes and the measure edit form read it.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 度量类型（measuretype）：普通度量，或按聚合方式计算的度量
 */
public enum MeasureTypeEnum {

    ORDINARY("0", "普通", "MeasureTypeEnum_0"),
    CALCULATION("1", "计算", "MeasureTypeEnum_1");

    private final String code;
    private final String name;
    private final String resKey;

    MeasureTypeEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "macc-iba-common");
    }

    public static MeasureTypeEnum getEnum(String code) {
        for (MeasureTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

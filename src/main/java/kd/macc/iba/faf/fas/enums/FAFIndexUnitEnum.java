/*
 * Unit categories of an index (unitcategory): 1 amount, measured in a currency, 2 quantity, in a
 * unit of measure, and 3 plain number, with no unit. The index edit form uses it.
 */
package kd.macc.iba.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标的单位类别（unitcategory）：金额的单位为币种，数量的单位为计量单位，数值没有单位
 */
public enum FAFIndexUnitEnum {

    UNIT_MONEY("1", "金额", "FAFIndexUnitEnum_0"),
    UNIT_QUANTITY("2", "数量", "FAFIndexUnitEnum_1"),
    UNIT_NUMERICAL("3", "数值", "FAFIndexUnitEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    FAFIndexUnitEnum(String code, String name, String resKey) {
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

    public boolean eq(Object value) {
        if (value instanceof FAFIndexUnitEnum) {
            return this == value;
        }
        return value != null && code.equals(String.valueOf(value).trim());
    }
}

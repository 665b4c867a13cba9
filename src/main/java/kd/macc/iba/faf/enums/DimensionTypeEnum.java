/*
 * Dimension types (iba_dimension.dimensiontype): 1 base data, 2 assistant data, 3 enumeration,
 * 4 period, 5 date, 6 other. Base data, assistant data and period take their members from business
 * entities; the others keep their values in the model's fields.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度类型：iba_dimension.dimensiontype 的取值
 * <p>
 * 数据库（基础资料）、辅助资料、期间三类维度的成员来自业务实体，属于数据库类维度；
 * 枚举、日期、其他类维度的值直接存在模型字段中。
 * </p>
 */
public enum DimensionTypeEnum {

    DATABASE("1", "基础资料", "DimensionTypeEnum_0"),
    ASSISTANTDATA("2", "辅助资料", "DimensionTypeEnum_1"),
    DENUMS("3", "枚举", "DimensionTypeEnum_2"),
    PERIOD("4", "期间", "DimensionTypeEnum_3"),
    DATE("5", "日期", "DimensionTypeEnum_4"),
    OTHER("6", "其他", "DimensionTypeEnum_5");

    private final String code;
    private final String name;
    private final String resKey;

    DimensionTypeEnum(String code, String name, String resKey) {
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

    /**
     * 成员来自业务实体（基础资料、辅助资料、期间）的维度
     */
    public boolean isDataBaseType() {
        return this == DATABASE || this == ASSISTANTDATA || this == PERIOD;
    }

    /**
     * 按编码取枚举，未知编码返回 null
     */
    public static DimensionTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        for (DimensionTypeEnum value : values()) {
            if (value.code.equals(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 按编码取枚举，与 getEnum 相同
     */
    public static DimensionTypeEnum getCode(String code) {
        return getEnum(code);
    }
}

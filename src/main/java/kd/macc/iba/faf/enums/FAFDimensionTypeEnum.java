/*
 * Dimension types (iba_dimension.dimensiontype) grouped by how they are used: base data, assistant
 * data, enumeration, date and other. The period code "4" counts as base data when values are
 * fetched and shown, so getEnum and eqScene map it there, while eq compares the type's own code
 * only.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度类型（iba_dimension.dimensiontype）按使用场景的归类
 * <p>
 * 期间维度（编码 "4"）的成员来自期间基础资料，在取值和展示场景下按数据库类维度处理，
 * 所以 eqScene 和 getEnum 把它归到 DATABASE；eq 只比较本类型自己的编码。
 * </p>
 */
public enum FAFDimensionTypeEnum {

    DATABASE("1", "基础资料", "FAFDimensionTypeEnum_0", "4"),
    ASSISTANTDATA("2", "辅助资料", "FAFDimensionTypeEnum_1"),
    DENUMS("3", "枚举", "FAFDimensionTypeEnum_2"),
    DATE("5", "日期", "FAFDimensionTypeEnum_3"),
    OTHER("6", "其他", "FAFDimensionTypeEnum_4");

    private final String code;
    private final String name;
    private final String resKey;
    private final String[] sceneCodes;

    FAFDimensionTypeEnum(String code, String name, String resKey, String... sceneCodes) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
        this.sceneCodes = sceneCodes;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "macc-iba-common");
    }

    /**
     * 成员来自业务实体的维度（基础资料、期间、辅助资料）
     */
    public boolean isDataBaseType() {
        return this == DATABASE || this == ASSISTANTDATA;
    }

    /**
     * 与本类型相同：参数为本枚举，或为本类型的编码
     */
    public boolean eq(Object value) {
        if (value instanceof FAFDimensionTypeEnum) {
            return this == value;
        }
        return value != null && code.equals(String.valueOf(value).trim());
    }

    /**
     * 与本类型属于同一场景：参数为本枚举，或为归到本类型的任一编码
     */
    public boolean eqScene(Object value) {
        if (value instanceof FAFDimensionTypeEnum) {
            return this == value;
        }
        return value != null && this == getEnum(String.valueOf(value));
    }

    /**
     * 按编码取类型，期间编码归到 DATABASE，未知编码返回 null
     */
    public static FAFDimensionTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        for (FAFDimensionTypeEnum value : values()) {
            if (value.code.equals(trimmed)) {
                return value;
            }
            for (String sceneCode : value.sceneCodes) {
                if (sceneCode.equals(trimmed)) {
                    return value;
                }
            }
        }
        return null;
    }
}

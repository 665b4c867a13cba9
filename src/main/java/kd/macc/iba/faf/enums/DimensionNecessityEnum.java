/*
 * Necessary dimensions of an analysis model (necessity_dim of the dimension entry): "0" the
 * organisation and "1" the period; any other value means the dimension is not a necessary one. The
 * model, index and data-query classes look up these two dimensions through it.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度必要性：分析模型维度分录 necessity_dim 的取值，"0" 为组织、"1" 为期间
 */
public enum DimensionNecessityEnum {

    ORG("0", "组织", "DimensionNecessityEnum_0"),
    PERIOD("1", "期间", "DimensionNecessityEnum_1");

    private final String code;
    private final String name;
    private final String resKey;

    DimensionNecessityEnum(String code, String name, String resKey) {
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
     * 按编码取枚举，非必要维度（空或其他编码）返回 null
     */
    public static DimensionNecessityEnum getEnum(String code) {
        for (DimensionNecessityEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

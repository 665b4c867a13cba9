/*
 * Index categories (category): "0" a base index, taken from model data, and "1" a composite index,
 * calculated from other indexes by its formula. The index edit form and the index factory read it.
 */
package kd.macc.iba.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标类型（category）：基础指标取自模型数据，复合指标按指标公式由其他指标算出
 */
public enum FAFIndexCategoryEnum {

    ELEMENTARY("0", "基础指标", "FAFIndexCategoryEnum_0"),
    COMPOSITE("1", "复合指标", "FAFIndexCategoryEnum_1");

    private final String code;
    private final String name;
    private final String resKey;

    FAFIndexCategoryEnum(String code, String name, String resKey) {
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
        if (value instanceof FAFIndexCategoryEnum) {
            return this == value;
        }
        return value != null && code.equals(String.valueOf(value).trim());
    }
}

/*
 * How a base index aggregates its measure (aggregate): 0 sum, 1 count, 2 average, 3 maximum,
 * 4 minimum, and 5 "take the value" for models fed by analysis data sets, whose value field is
 * summed. An empty or unknown code means sum.
 */
package kd.macc.iba.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础指标的聚合方式（aggregate）
 * <p>
 * LIST 用于来自轻分析、问数数据集的取值模型：指标值直接取 qingindexnumberv 字段，按合计汇总。
 * </p>
 */
public enum FAFIndexAggregateEnum {

    SUM("0", "合计", "FAFIndexAggregateEnum_0"),
    COUNT("1", "计数", "FAFIndexAggregateEnum_1"),
    AVG("2", "平均", "FAFIndexAggregateEnum_2"),
    MAX("3", "最大值", "FAFIndexAggregateEnum_3"),
    MIN("4", "最小值", "FAFIndexAggregateEnum_4"),
    LIST("5", "取值", "FAFIndexAggregateEnum_5");

    private final String code;
    private final String name;
    private final String resKey;

    FAFIndexAggregateEnum(String code, String name, String resKey) {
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
        if (value instanceof FAFIndexAggregateEnum) {
            return this == value;
        }
        return value != null && code.equals(String.valueOf(value).trim());
    }

    /**
     * 按编码取聚合方式，空或未知编码按合计
     */
    public static FAFIndexAggregateEnum getEnum(String code) {
        for (FAFIndexAggregateEnum value : values()) {
            if (value.eq(code)) {
                return value;
            }
        }
        return SUM;
    }
}

/*
 * How an index model's period dimension keeps time: by accounting period (bd_period), by analysis
 * period (iba_analysisperiod) or by date. The index model's sync, designer and report classes read
 * it.
 */
package kd.macc.iba.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标模型期间维度的计时方式：会计期间（bd_period）、分析期间（iba_analysisperiod）或日期
 */
public enum IndexModelPeriodType {

    BD_PERIOD("bd_period", "会计期间", "IndexModelPeriodType_0"),
    PA_PERIOD("iba_analysisperiod", "分析期间", "IndexModelPeriodType_1"),
    DATE("date", "日期", "IndexModelPeriodType_2");

    private final String code;
    private final String name;
    private final String resKey;

    IndexModelPeriodType(String code, String name, String resKey) {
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
     * 与本类型相同：参数为本枚举或本类型的编码
     */
    public boolean eq(Object value) {
        if (value instanceof IndexModelPeriodType) {
            return this == value;
        }
        return value != null && code.equals(String.valueOf(value));
    }
}

/*
 * Period kinds a risk scan can run over: accounting periods (bd_period) and analysis periods
 * (iba_analysisperiod). The scan form's multi-select time type holds these codes wrapped in commas,
 * such as ",bd_period,iba_analysisperiod,"; the risk check form and RiskCheckHelper use it.
 */
package kd.macc.iba.rsa.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 风险扫描的执行时间类型：code 为期间实体的标识，扫描表单的 timetype 多选值以逗号包住这些 code，
 * 例如 ",bd_period,iba_analysisperiod,"。
 */
public enum TimeTypeEnum {
    /** 会计期间 */
    BD_PERIOD("bd_period"),
    /** 分析期间 */
    PA_ANALYSISPERIOD("iba_analysisperiod");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        if (this == BD_PERIOD) {
            return ResManager.loadKDString("会计期间", "TimeTypeEnum_0", "macc-iba-common");
        }
        return ResManager.loadKDString("分析期间", "TimeTypeEnum_1", "macc-iba-common");
    }

    public static TimeTypeEnum getByCode(String code) {
        for (TimeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

/*
 * Statuses of a risk warning (iba_riskevent): "0" not handled, "1" handled, "2" being handled and
 * "3" closed. Only a handled warning may be closed, and only one not handled or being handled may
 * be marked; the risk warning forms, the risk scan and the chat's risk answer read it.
 */
package kd.macc.iba.rsa.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 风险预警（iba_riskevent）的 status 取值：只有已处理（"1"）可以关闭，已关闭为 "3"，
 * 状态标注只允许未处理与处理中的预警。
 */
public enum RiskEventStatusEnum {
    /** 未处理 */
    UNPROCESSED("0"),
    /** 已处理 */
    PROCESSED("1"),
    /** 处理中 */
    PROCESSIND("2"),
    /** 已关闭 */
    CLOSE("3");

    private final String code;

    RiskEventStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        switch (this) {
            case UNPROCESSED:
                return ResManager.loadKDString("未处理", "RiskEventStatusEnum_0", "macc-iba-common");
            case PROCESSED:
                return ResManager.loadKDString("已处理", "RiskEventStatusEnum_1", "macc-iba-common");
            case PROCESSIND:
                return ResManager.loadKDString("处理中", "RiskEventStatusEnum_2", "macc-iba-common");
            default:
                return ResManager.loadKDString("已关闭", "RiskEventStatusEnum_3", "macc-iba-common");
        }
    }

    public static RiskEventStatusEnum getEnum(String code) {
        for (RiskEventStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

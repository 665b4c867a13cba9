/*
 * Where a risk check item takes its index from (indexsource): "fasindex" a financial index or
 * "agentindex" an AI semantic index, each code also being the name of the item's index field. The
 * risk item form, the risk check and the risk calculation task read it.
 */
package kd.macc.iba.rsa.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 风险检查项的指标来源（indexsource）：code 与所选指标字段同名，财务指标为 "fasindex"，
 * AI 语义指标为 "agentindex"。
 */
public enum IndexSourceEnum {
    /** 财务指标 */
    FAS_INDEX("fasindex"),
    /** AI语义指标 */
    AGENT_INDEX("agentindex");

    private final String code;

    IndexSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        if (this == FAS_INDEX) {
            return ResManager.loadKDString("指标", "IndexSourceEnum_0", "macc-iba-common");
        }
        return ResManager.loadKDString("AI语义指标", "IndexSourceEnum_1", "macc-iba-common");
    }

    /**
     * @return 对应的来源，未知或空的 code 返回 null
     */
    public static IndexSourceEnum getByCode(String code) {
        for (IndexSourceEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

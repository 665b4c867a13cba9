/*
 * Display units of an AI semantic index's charts, as risk check items and risk warnings store them:
 * 1 yuan, 2 thousand, 3 ten thousand, 4 million and 5 hundred million yuan, 6 pieces, 7 percent.
 * The risk scan converts an index value into its unit before comparing it with the risk levels.
 */
package kd.macc.iba.rsa.enums;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * AI语义指标的图表显示单位（chartunit、derive_chartunit，风险检查项分录 index_chartunit，风险预警分录
 * agentunit）。同比、环比增长率与百分比类衍生指标固定为 "7"（百分比）。扫描时指标值按 scale 换算后再与
 * 风险等级值范围比较。
 */
public enum AgentRiskNumericalUnitEnum {
    /** 元 */
    YUAN("1", BigDecimal.ONE, false),
    /** 千元 */
    THOUSAND("2", new BigDecimal("1000"), false),
    /** 万元 */
    TENTHOUSAND("3", new BigDecimal("10000"), false),
    /** 百万元 */
    MILLION("4", new BigDecimal("1000000"), false),
    /** 亿元 */
    HUNDREDMILLION("5", new BigDecimal("100000000"), false),
    /** 个（数量，不换算） */
    PIECE("6", BigDecimal.ONE, false),
    /** 百分比 */
    PERCENTAGE("7", new BigDecimal("100"), true);

    private final String code;
    private final BigDecimal scale;
    private final boolean ratio;

    AgentRiskNumericalUnitEnum(String code, BigDecimal scale, boolean ratio) {
        this.code = code;
        this.scale = scale;
        this.ratio = ratio;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        switch (this) {
            case YUAN:
                return ResManager.loadKDString("元", "AgentRiskNumericalUnitEnum_1", "macc-iba-common");
            case THOUSAND:
                return ResManager.loadKDString("千元", "AgentRiskNumericalUnitEnum_2", "macc-iba-common");
            case TENTHOUSAND:
                return ResManager.loadKDString("万元", "AgentRiskNumericalUnitEnum_3", "macc-iba-common");
            case MILLION:
                return ResManager.loadKDString("百万元", "AgentRiskNumericalUnitEnum_4", "macc-iba-common");
            case HUNDREDMILLION:
                return ResManager.loadKDString("亿元", "AgentRiskNumericalUnitEnum_5", "macc-iba-common");
            case PIECE:
                return ResManager.loadKDString("个", "AgentRiskNumericalUnitEnum_6", "macc-iba-common");
            default:
                return ResManager.loadKDString("百分比", "AgentRiskNumericalUnitEnum_7", "macc-iba-common");
        }
    }

    /**
     * 把指标原值换算成本单位下的值
     */
    public BigDecimal convert(BigDecimal value) {
        if (value == null) {
            return null;
        }
        return ratio ? value.multiply(scale) : value.divide(scale, 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
    }

    public static AgentRiskNumericalUnitEnum getEnum(String code) {
        for (AgentRiskNumericalUnitEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

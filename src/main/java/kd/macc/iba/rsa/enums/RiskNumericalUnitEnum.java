/*
 * Numerical units of a risk check item (numericalunit): 0 none, 1 thousand, 2 ten thousand,
 * 3 hundred million, 4 percent, 5 per mille. The risk level ranges are entered in this unit, so the
 * risk scan converts an index value into it before comparing.
 */
package kd.macc.iba.rsa.enums;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 风险检查项的数值单位（numericalunit，分录 unit）。"0" 为无单位；风险等级值范围按此单位填写，
 * 扫描时指标值按 scale 换算后再与范围比较（千、万、亿除以量级，百分比、千分比乘以量级）。
 */
public enum RiskNumericalUnitEnum {
    /** 无 */
    NULL("0", BigDecimal.ONE, false),
    /** 千 */
    THOUSAND("1", new BigDecimal("1000"), false),
    /** 万 */
    TENTHOUSAND("2", new BigDecimal("10000"), false),
    /** 亿 */
    HUNDREDMILLION("3", new BigDecimal("100000000"), false),
    /** 百分比 */
    PERCENTAGE("4", new BigDecimal("100"), true),
    /** 千分比 */
    PERMILLAGE("5", new BigDecimal("1000"), true);

    private final String code;
    private final BigDecimal scale;
    private final boolean ratio;

    RiskNumericalUnitEnum(String code, BigDecimal scale, boolean ratio) {
        this.code = code;
        this.scale = scale;
        this.ratio = ratio;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        switch (this) {
            case NULL:
                return ResManager.loadKDString("无", "RiskNumericalUnitEnum_0", "macc-iba-common");
            case THOUSAND:
                return ResManager.loadKDString("千", "RiskNumericalUnitEnum_1", "macc-iba-common");
            case TENTHOUSAND:
                return ResManager.loadKDString("万", "RiskNumericalUnitEnum_2", "macc-iba-common");
            case HUNDREDMILLION:
                return ResManager.loadKDString("亿", "RiskNumericalUnitEnum_3", "macc-iba-common");
            case PERCENTAGE:
                return ResManager.loadKDString("百分比", "RiskNumericalUnitEnum_4", "macc-iba-common");
            default:
                return ResManager.loadKDString("千分比", "RiskNumericalUnitEnum_5", "macc-iba-common");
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

    public static RiskNumericalUnitEnum getEnum(String code) {
        for (RiskNumericalUnitEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

/*
 * The base-period values a comparison needs: the previous period's (period-on-period) and the same
 * period of last year's (year-on-year). When the calculation steps are shown, each index's base
 * value is an extra result column named and captioned through this enum.
 */
package kd.macc.iba.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对比所需的基期取值：上期值（环比）与上年同期值（同比）
 * <p>
 * 包含计算过程时，每个指标的基期值以 prefix + 指标字段名 作为结果列输出，
 * 列标题为指标名称加 description。
 * </p>
 */
public enum FAFComparisonMetaEnum {

    PREVIOUS_PERIOD("_sq", "（上期）", "FAFComparisonMetaEnum_0"),
    LAST_YEAR_PERIOD("_tq", "（上年同期）", "FAFComparisonMetaEnum_1");

    private final String prefix;
    private final String description;
    private final String resKey;

    FAFComparisonMetaEnum(String prefix, String description, String resKey) {
        this.prefix = prefix;
        this.description = description;
        this.resKey = resKey;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, resKey, "macc-iba-common");
    }

    /**
     * 指标字段在该基期下的结果列名
     */
    public String getFieldName(String indexFieldName) {
        return prefix + indexFieldName;
    }
}

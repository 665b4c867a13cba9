/*
 * Value types of an index calculation, coded "00" to "04": the original value, the year-on-year
 * growth rate and amount, and the period-on-period growth rate and amount. Each value type becomes
 * one column of the calculation result, and the index calculation, the risk check and the index
 * reports read the columns and their captions through it.
 */
package kd.macc.iba.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标的值类型（对比方式），编码与指标值类型 "00".."04" 一致
 * <p>
 * 原值取本期值；同比以上年同期值为基期，环比以上期值为基期；
 * 增长额 = 本期值 - 基期值，增长率 = (本期值 - 基期值) / |基期值| * 100。
 * 每种值类型在计算结果中是一列，列名为 getFieldName()。
 * </p>
 */
public enum FAFComparisonEnum {

    C_00("00", "原值", "FAFComparisonEnum_0", null, false),
    C_01("01", "同比增长率", "FAFComparisonEnum_1", FAFComparisonMetaEnum.LAST_YEAR_PERIOD, true),
    C_02("02", "同比增长额", "FAFComparisonEnum_2", FAFComparisonMetaEnum.LAST_YEAR_PERIOD, false),
    C_03("03", "环比增长率", "FAFComparisonEnum_3", FAFComparisonMetaEnum.PREVIOUS_PERIOD, true),
    C_04("04", "环比增长额", "FAFComparisonEnum_4", FAFComparisonMetaEnum.PREVIOUS_PERIOD, false);

    private static final String FIELD_PREFIX = "_comparison_";

    private final String code;
    private final String description;
    private final String resKey;
    private final FAFComparisonMetaEnum meta;
    private final boolean rate;

    FAFComparisonEnum(String code, String description, String resKey, FAFComparisonMetaEnum meta, boolean rate) {
        this.code = code;
        this.description = description;
        this.resKey = resKey;
        this.meta = meta;
        this.rate = rate;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, resKey, "macc-iba-common");
    }

    /**
     * 计算结果中该值类型的列名
     */
    public String getFieldName() {
        return FIELD_PREFIX + code;
    }

    /**
     * 基期；原值没有基期，返回 null
     */
    public FAFComparisonMetaEnum getMeta() {
        return meta;
    }

    /**
     * 增长率（百分数）还是实际值
     */
    public boolean isRate() {
        return rate;
    }

    /**
     * 按编码取值类型，未知编码返回 null
     */
    public static FAFComparisonEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        for (FAFComparisonEnum value : values()) {
            if (value.code.equals(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 按列名取值类型，不是值类型列返回 null
     */
    public static FAFComparisonEnum getEnumByFieldName(String fieldName) {
        for (FAFComparisonEnum value : values()) {
            if (value.getFieldName().equals(fieldName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 值类型列的标题：原值列为指标名称，其他为指标名称加值类型；不是值类型列返回 null
     */
    public static String getCaption(String indexName, String fieldName) {
        FAFComparisonEnum value = getEnumByFieldName(fieldName);
        if (value == null) {
            return null;
        }
        String name = indexName == null ? "" : indexName;
        if (value == C_00) {
            return name;
        }
        return name + "（" + value.getDescription() + "）";
    }
}

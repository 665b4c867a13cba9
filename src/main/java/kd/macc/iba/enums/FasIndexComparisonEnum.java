/*
 * Value types of an index, the ways it is compared: 00 the original value, 01 and 02 the
 * year-on-year growth rate and amount, 03 and 04 the period-on-period growth rate and amount.
 * IndexAnalysisRptPlugin uses it for the value-tree analysis report.
 */
package kd.macc.iba.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标值类型（对比方式）：原值、同比/环比增长率和增长额，编码与指标值类型 "00".."04" 一致
 */
public enum FasIndexComparisonEnum {

    C_00("00", "原值", "FasIndexComparisonEnum_0"),
    C_01("01", "同比增长率", "FasIndexComparisonEnum_1"),
    C_02("02", "同比增长额", "FasIndexComparisonEnum_2"),
    C_03("03", "环比增长率", "FasIndexComparisonEnum_3"),
    C_04("04", "环比增长额", "FasIndexComparisonEnum_4");

    private final String code;
    private final String description;
    private final String resKey;

    FasIndexComparisonEnum(String code, String description, String resKey) {
        this.code = code;
        this.description = description;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, resKey, "macc-iba-common");
    }

    public static FasIndexComparisonEnum getEnum(String code) {
        for (FasIndexComparisonEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

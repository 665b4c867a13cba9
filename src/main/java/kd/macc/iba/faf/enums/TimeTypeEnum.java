/*
 * Time type of a data fetch: "0" by period, "1" by date range, "2" other, for a model without a
 * usable time dimension (also used for empty or unknown codes). The data sync, its parameter form
 * and the data extraction read it.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 取数的时间类型：按期间、按日期范围，或其他（模型没有可用的时间维度）
 */
public enum TimeTypeEnum {

    PERIOD("0", "期间", "TimeTypeEnum_0"),
    DATE("1", "日期范围", "TimeTypeEnum_1"),
    OTHER("2", "其他", "TimeTypeEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    TimeTypeEnum(String code, String name, String resKey) {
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
     * 按编码取时间类型；空或未知编码为 OTHER
     */
    public static TimeTypeEnum getTimeTypeEnum(String code) {
        for (TimeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return OTHER;
    }
}

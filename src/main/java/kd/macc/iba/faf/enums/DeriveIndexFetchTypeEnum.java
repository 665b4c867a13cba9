/*
 * How a derived index gets its value: "0" calculated by the system, "1" taken from another index.
 * AgentIndexFormPlugin uses it on the derived-index entry.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 衍生指标取数方式：系统计算，或取另一个指标的值
 */
public enum DeriveIndexFetchTypeEnum {

    SYSTEM_CALC("0", "系统计算", "DeriveIndexFetchTypeEnum_0"),
    FASINDEX("1", "指标取值", "DeriveIndexFetchTypeEnum_1");

    private final String code;
    private final String name;
    private final String resKey;

    DeriveIndexFetchTypeEnum(String code, String name, String resKey) {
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

    public static DeriveIndexFetchTypeEnum getEnum(String code) {
        for (DeriveIndexFetchTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

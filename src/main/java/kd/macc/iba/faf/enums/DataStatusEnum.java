/*
 * Data status of model data (datastatus): 1 source data, taken from source bills and traceable to
 * them, 2 supplementary data and 3 adjustment data, which are not. The data sync and the data-query
 * detail forms read it.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模型数据的数据状态（datastatus，数值型编码）：源数据来自源单据，可联查；补录、调整数据不可联查
 */
public enum DataStatusEnum {

    SOURCE("1", "源数据", "DataStatusEnum_0"),
    SUPPLEMENT("2", "补录数据", "DataStatusEnum_1"),
    ADJUST("3", "调整数据", "DataStatusEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    DataStatusEnum(String code, String name, String resKey) {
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
     * 按编码取枚举，未知状态返回 null
     */
    public static DataStatusEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        for (DataStatusEnum value : values()) {
            if (value.code.equals(trimmed)) {
                return value;
            }
        }
        return null;
    }
}

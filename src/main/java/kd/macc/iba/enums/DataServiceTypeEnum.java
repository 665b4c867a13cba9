/*
 * Data types of a data-service field (the "datatype" of the field entry): 0 text, 1 integer,
 * 2 number, 3 date, 4 date-time, 5 boolean. The data-service forms and the data-query conversion
 * read it; an unknown code is treated as text.
 */
package kd.macc.iba.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据服务字段的数据类型（字段分录 datatype 的取值）
 */
public enum DataServiceTypeEnum {

    TEXT("0", "文本", "DataServiceTypeEnum_0"),
    INT("1", "整数", "DataServiceTypeEnum_1"),
    NUMBER("2", "数值", "DataServiceTypeEnum_2"),
    DATE("3", "日期", "DataServiceTypeEnum_3"),
    DATETIME("4", "日期时间", "DataServiceTypeEnum_4"),
    BOOLEAN("5", "布尔", "DataServiceTypeEnum_5");

    private final String code;
    private final String name;
    private final String resKey;

    DataServiceTypeEnum(String code, String name, String resKey) {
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
     * 按编码取枚举，未知编码返回 null（按文本处理）
     */
    public static DataServiceTypeEnum getEnumByCode(String code) {
        for (DataServiceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

/*
 * Data type of the source when dimensions are imported from outside assistant-data categories:
 * 1 base data, 2 assistant data, 3 text, 4 boolean; any other code falls under "other", which is
 * not imported. IBADimensionList uses it for the dimension import.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 从外部辅助资料分类导入维度时，来源的数据类型（datatype）
 */
public enum ImportDimensionTypeEnum {

    BASE_DATA("1", "基础资料", "ImportDimensionTypeEnum_0"),
    ASSISTANT_DATA("2", "辅助资料", "ImportDimensionTypeEnum_1"),
    TEXT("3", "文本", "ImportDimensionTypeEnum_2"),
    BOOL("4", "布尔", "ImportDimensionTypeEnum_3"),
    OTHER("", "其他", "ImportDimensionTypeEnum_4");

    private final String code;
    private final String name;
    private final String resKey;

    ImportDimensionTypeEnum(String code, String name, String resKey) {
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
     * 按编码取类型；不支持导入的类型归为 OTHER
     */
    public static ImportDimensionTypeEnum getEnumByCode(String code) {
        for (ImportDimensionTypeEnum value : values()) {
            if (value != OTHER && value.code.equals(code)) {
                return value;
            }
        }
        return OTHER;
    }
}

/*
 * Actions the index value tree's front-end control asks of the server: "save", "submit" and
 * "openIndexModel". The value-tree event actions are registered and looked up by these codes.
 */
package kd.macc.iba.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标价值树前端发起的动作
 */
public enum IndexActionEnum {

    SAVE("save", "保存", "IndexActionEnum_0"),
    SUBMIT("submit", "提交", "IndexActionEnum_1"),
    OPEN_INDEX_MODEL("openIndexModel", "打开指标模型", "IndexActionEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    IndexActionEnum(String code, String name, String resKey) {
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

    public static IndexActionEnum getEnum(String code) {
        for (IndexActionEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

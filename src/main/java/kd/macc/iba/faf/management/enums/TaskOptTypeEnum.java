/*
 * What is done with task-management records, which decides the parameter object that carries
 * the request (TaskParamFactory).
 */
package kd.macc.iba.faf.management.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaskOptTypeEnum {

    QUERY("query", "查询任务", "TaskOptTypeEnum_0"),
    CREATE("create", "新建任务", "TaskOptTypeEnum_1"),
    MANUAL_FAIL("manualfail", "标记为执行失败", "TaskOptTypeEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    TaskOptTypeEnum(String code, String name, String resKey) {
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
     * The constant of that code, or null.
     */
    public static TaskOptTypeEnum getEnumByCode(String code) {
        for (TaskOptTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

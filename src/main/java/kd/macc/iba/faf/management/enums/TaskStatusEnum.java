/*
 * Execution status of a task-management record (execstatus).
 */
package kd.macc.iba.faf.management.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaskStatusEnum {

    TODO("0", "待执行", "TaskStatusEnum_0"),
    PROCESSING("1", "执行中", "TaskStatusEnum_1"),
    SUCCESS("2", "执行成功", "TaskStatusEnum_2"),
    FAILED("3", "执行失败", "TaskStatusEnum_3");

    private final String code;
    private final String name;
    private final String resKey;

    TaskStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The text is looked up by resKey in macc-iba-common, with the Chinese name as its
        // default.
        return ResManager.loadKDString(name, resKey, "macc-iba-common");
    }

    /**
     * The constant of that code, or null.
     */
    public static TaskStatusEnum getEnumByCode(String code) {
        for (TaskStatusEnum value : values()) {
            // The call is on the constant's code, so a null argument matches nothing and gives
            // null instead of throwing.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

/*
 * Kind of a task-management record (tasktype): a data sync (fetch) into an analysis model, or a
 * table task.
 */
package kd.macc.iba.faf.management.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaskTypeEnum {

    SYNC("0", "数据同步", "TaskTypeEnum_0"),
    DROPTABLE("1", "删除数据表", "TaskTypeEnum_1");

    private final String code;
    private final String name;
    private final String resKey;

    TaskTypeEnum(String code, String name, String resKey) {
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
    public static TaskTypeEnum getEnumByCode(String code) {
        for (TaskTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

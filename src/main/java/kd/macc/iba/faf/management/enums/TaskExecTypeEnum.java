/*
 * How a task was started (exectype): by a user on the data fetch page, or by the schedule.
 */
package kd.macc.iba.faf.management.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaskExecTypeEnum {

    MANUAL("0", "手动执行", "TaskExecTypeEnum_0"),
    SCHEDULE("1", "调度执行", "TaskExecTypeEnum_1");

    private final String code;
    private final String name;
    private final String resKey;

    TaskExecTypeEnum(String code, String name, String resKey) {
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
    public static TaskExecTypeEnum getEnumByCode(String code) {
        for (TaskExecTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}

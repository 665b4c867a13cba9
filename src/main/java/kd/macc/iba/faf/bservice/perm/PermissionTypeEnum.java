/*
 * Whether a dimension member permission grants the chosen members (in) or every member but them
 * (not in).
 */
package kd.macc.iba.faf.bservice.perm;

import kd.bos.dataentity.resource.ResManager;

public enum PermissionTypeEnum {

    IN("0", "包含"),
    NOT_IN("1", "不包含");

    private final String code;
    private final String name;

    PermissionTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "PermissionTypeEnum_" + code, "macc-iba-formplugin");
    }

    public boolean eq(Object value) {
        return value != null && code.equals(String.valueOf(value));
    }
}

/*
 * Who a dimension member permission is given to; the code is the entity of the object (users,
 * user groups, roles), stored in permobjecttype.
 */
package kd.macc.iba.faf.bservice.perm;

import kd.bos.dataentity.resource.ResManager;

public enum PermObjectTypeEnum {

    BOS_USER("bos_user", "用户"),
    BOS_USRGRP("bos_usergroup", "用户组"),
    PERM_ROLE("perm_role", "角色");

    private final String code;
    private final String name;

    PermObjectTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "PermObjectTypeEnum_" + code, "macc-iba-formplugin");
    }

    public boolean eq(Object value) {
        return value != null && code.equals(String.valueOf(value));
    }
}

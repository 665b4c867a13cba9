/*
 * The data scope a dimension member permission gives: all members, only the chosen members, or
 * the chosen members with the members summarised under them.
 */
package kd.macc.iba.faf.bservice.perm;

import kd.bos.dataentity.resource.ResManager;

public enum DataPermTypeEnum {

    ALL("0", "全部成员"),
    MEMBER_ONLY("1", "仅成员"),
    MEMBER_AND_SUMMARY("2", "成员及下级");

    private final String code;
    private final String name;

    DataPermTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "DataPermTypeEnum_" + code, "macc-iba-formplugin");
    }

    public boolean eq(Object value) {
        return value != null && code.equals(String.valueOf(value));
    }
}

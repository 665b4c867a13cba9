package kd.macc.iba.faf.enums;

/**
 * 多维数据导入来源服务
 */
public enum OlapFromServiceEnum {

    BCM("bcm"),
    EPM("epm");

    private final String code;

    OlapFromServiceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

/*
 * Services that multidimensional data can be imported from: "bcm" the consolidation service and
 * "epm" the budgeting service. DataImportFactoryBuilder finds the import records of measures by
 * this code when the measure list removes them.
 */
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

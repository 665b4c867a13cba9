/*
 * Where a dimension or measure came from (systemsource): 0 created here, 1 imported from an
 * assistant-data category, 2 from the consolidation system, 3 from the budgeting system, 4 from a
 * cost-accounting assistant-data category. An empty or unknown code counts as created here.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度、度量的来源（systemsource）："0" 为本系统新建，"1" 为从辅助资料分类导入，
 * "4" 为从成本核算辅助资料分类导入，BCM、EPM 为从合并、全面预算系统导入
 */
public enum ImportSystemSourceTypeEnum {

    NEW("0", "新建", "ImportSystemSourceTypeEnum_0"),
    ASSTACTTYPE("1", "辅助资料分类", "ImportSystemSourceTypeEnum_1"),
    BCM("2", "合并报表", "ImportSystemSourceTypeEnum_2"),
    EPM("3", "全面预算", "ImportSystemSourceTypeEnum_3"),
    BD_ASSTACTTYPE("4", "成本核算辅助资料分类", "ImportSystemSourceTypeEnum_4");

    private final String code;
    private final String name;
    private final String resKey;

    ImportSystemSourceTypeEnum(String code, String name, String resKey) {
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
     * 按编码取来源；空或未知编码视为本系统新建
     */
    public static ImportSystemSourceTypeEnum getEnumByCode(String code) {
        for (ImportSystemSourceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return NEW;
    }
}

/*
 * Field codes of an index data row in the display library, also used as the column codes of the
 * Excel export: organisation, period, other dimensions, all dimensions, index value, value type,
 * budget target value and achievement rate, each with a localised title.
 */
package kd.macc.iba.diagnosis.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 展示库指标数据行的字段编码（也用作导出 Excel 的列编码）
 */
public enum IndexExcelEnum {

    orgnazition("orgnazition", "组织", "IndexExcelEnum_0"),
    period("period", "期间", "IndexExcelEnum_1"),
    otherDimension("otherDimension", "其他维度", "IndexExcelEnum_2"),
    allDimension("allDimension", "全部维度", "IndexExcelEnum_3"),
    valueLabel("valueLabel", "指标值", "IndexExcelEnum_4"),
    valueCategory("valueCategory", "值类型", "IndexExcelEnum_5"),
    budgetTargetValue("budgetTargetValue", "预算目标值", "IndexExcelEnum_6"),
    indexBudgetExcuteRate("indexBudgetExcuteRate", "达成率", "IndexExcelEnum_7");

    private final String code;
    private final String name;
    private final String resKey;

    IndexExcelEnum(String code, String name, String resKey) {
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
}

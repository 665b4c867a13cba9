/*
 * Preset derived-index types of an AI semantic index (the derive_indextype of the derived-index
 * entry): 01 and 03 the year-on-year and period-on-period growth rates, shown as percentages, and
 * 02 and 04 the matching growth amounts, shown in the main index's unit. AgentIndexFormPlugin uses
 * them.
 */
package kd.macc.iba.faf.enums;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * AI语义指标的预置衍生指标类型（衍生指标分录 derive_indextype 的取值）
 * <p>
 * 增长额为实际值类型，图表单位取主图单位；增长率为百分比类型。
 * </p>
 */
public enum AgentIndexEnum {

    YOY_GROWTH_RATE("01", "同比增长率", "AgentIndexEnum_0", false),
    YOY_GROWTH_AMOUNT("02", "同比增长额", "AgentIndexEnum_1", true),
    MOM_GROWTH_RATE("03", "环比增长率", "AgentIndexEnum_2", false),
    MOM_GROWTH_AMOUNT("04", "环比增长额", "AgentIndexEnum_3", true);

    private final String code;
    private final String name;
    private final String resKey;
    private final boolean actualValue;

    AgentIndexEnum(String code, String name, String resKey, boolean actualValue) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
        this.actualValue = actualValue;
    }

    public String getCode() {
        return code;
    }

    /**
     * 衍生指标名称后缀，接在指标名称之后
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "macc-iba-common");
    }

    public static AgentIndexEnum getAgentIndexEnum(String code) {
        for (AgentIndexEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 所有预置衍生指标类型的编码，返回新的可修改集合
     */
    public static Set<String> getDefaultDeriveIndexTypes() {
        Set<String> types = new LinkedHashSet<>(values().length);
        for (AgentIndexEnum value : values()) {
            types.add(value.code);
        }
        return types;
    }

    public static boolean isActualValueType(String code) {
        AgentIndexEnum value = getAgentIndexEnum(code);
        return value != null && value.actualValue;
    }

    public static boolean isPercentValueType(String code) {
        AgentIndexEnum value = getAgentIndexEnum(code);
        return value != null && !value.actualValue;
    }
}

/*
 * Chart types of the diagnosis display library: table, line, bar, pie and combined chart, each with
 * a localised name. The code is the text after "switch." in a chart-switch event, which the diagram
 * event processors look up here.
 */
package kd.macc.iba.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 图表类型：展示库图形的类型，事件名 "switch." 之后的文本即为类型标识
 */
public enum ChartTypeEnum {

    TABLE("table", "表格", "ChartTypeEnum_0"),
    LINE("line", "折线图", "ChartTypeEnum_1"),
    BAR("bar", "柱状图", "ChartTypeEnum_2"),
    PIE("pie", "饼图", "ChartTypeEnum_3"),
    COMPLEX("complex", "组合图", "ChartTypeEnum_4");

    private final String type;
    private final String name;
    private final String resKey;

    ChartTypeEnum(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "macc-iba-common");
    }

    /**
     * 按类型标识取枚举，未知的类型返回 null
     */
    public static ChartTypeEnum getByType(String type) {
        for (ChartTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type == null ? "" : type.trim())) {
                return value;
            }
        }
        return null;
    }
}

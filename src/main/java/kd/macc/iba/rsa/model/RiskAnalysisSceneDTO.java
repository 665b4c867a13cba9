/*
 * One scene row of an AI semantic index: a set of analysis scene ids with the financial index and
 * chart unit that apply to it. AgentIndexHelper reads the rows, and the risk item form copies the
 * matching row's index and unit into its entry.
 */
package kd.macc.iba.rsa.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一行指标口径配置：AI语义指标的指标分录（或衍生指标子分录）中，一组分析场景 id 对应的指标与图表单位。
 * 风险检查项按所选场景找到这一行，把 fasIndex 写进分录 index_fasindex，把 indexChartUnit 写进
 * index_chartunit。
 */
public class RiskAnalysisSceneDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分析场景 id（字符串形式，与界面所选的 fbasedataid.id 比较） */
    private Set<String> sceneIds;
    /** 该口径的指标 */
    private DynamicObject fasIndex;
    /** 该口径的图表单位 */
    private String indexChartUnit;

    public RiskAnalysisSceneDTO(Set<String> sceneIds, DynamicObject fasIndex, String indexChartUnit) {
        this.sceneIds = sceneIds;
        this.fasIndex = fasIndex;
        this.indexChartUnit = indexChartUnit;
    }

    public Set<String> getSceneIds() {
        return sceneIds;
    }

    public DynamicObject getFasIndex() {
        return fasIndex;
    }

    public String getIndexChartUnit() {
        return indexChartUnit;
    }
}

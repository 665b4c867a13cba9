/*
 * Index analysis methods: trend, comparative, composition and plan-versus-actual analysis. The
 * codes are the numbers of the analysis-method base data and the "analysis_type" values of the
 * display library's statistics parameters, which decide the columns and series a chart gets.
 */
package kd.macc.iba.diagnosis.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标分析方法：值为分析方法基础资料的编码，也是展示库统计参数 analysis_type 的取值
 */
public enum AnalysisTypeEnum {

    TREND_ANALYSIS("trend_analysis", "趋势分析", "AnalysisTypeEnum_0"),
    COMPARATIVE_ANALYSIS("comparative_analysis", "对比分析", "AnalysisTypeEnum_1"),
    COMPOSITION_ANALYSIS("composition_analysis", "构成分析", "AnalysisTypeEnum_2"),
    PRE_AND_POST_ANALYSIS("pre_and_post_analysis", "预实分析", "AnalysisTypeEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    AnalysisTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "macc-iba-common");
    }
}

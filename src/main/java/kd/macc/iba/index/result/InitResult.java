/*
 * Data the index value tree is opened with: the tree of index relations, the shown value of each
 * index, the scheme's status, and whether a composition analysis is offered. IndexAnalysisRptPlugin
 * builds it and sends it to the front-end control.
 */
package kd.macc.iba.index.result;

import java.io.Serializable;
import java.util.List;

import kd.macc.iba.index.front.IndexInfo;

/**
 * 指标价值树初始化数据：指标关系、指标值、方案状态与是否含构成分析
 */
public class InitResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String indexDataInfo;
    private List<IndexInfo> indexInfos;
    private String status;
    private boolean compositionAnalysis;

    public InitResult(String indexDataInfo, List<IndexInfo> indexInfos, String status, boolean compositionAnalysis) {
        this.indexDataInfo = indexDataInfo;
        this.indexInfos = indexInfos;
        this.status = status;
        this.compositionAnalysis = compositionAnalysis;
    }

    public String getIndexDataInfo() {
        return indexDataInfo;
    }

    public List<IndexInfo> getIndexInfos() {
        return indexInfos;
    }

    public String getStatus() {
        return status;
    }

    public boolean isCompositionAnalysis() {
        return compositionAnalysis;
    }
}

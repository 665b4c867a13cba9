/*
 * Input and output of one chart rendering in the diagnosis display library: the index data rows and
 * statistics parameters go in, and AnalysisSceneHelper fills the card map and head map (keyed by
 * index) that the diagram event processors send to the page.
 */
package kd.macc.iba.diagnosis.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 生成展示库图形的准备数据：指标数据行、统计参数，图形处理后填入 cardMap（指标 -> 卡片）与 headMap（指标 -> 表头信息）
 */
public class DiagramPrepareDTO {

    private String number;
    private boolean switchFlag;
    private String askIndexName;
    private String indexId;
    private List<Map<String, Object>> indexDatas;
    private List<Map<String, Object>> originDatas;
    private JSONObject statisticObj;
    private JSONObject statisticsParam;
    private Map<String, JSONArray> cardMap;
    private Map<String, JSONObject> headMap;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 是否为切换图形（重新绘制已有展示清单）
     */
    public boolean isSwitch() {
        return switchFlag;
    }

    public void setSwitch(boolean switchFlag) {
        this.switchFlag = switchFlag;
    }

    public String getAskIndexName() {
        return askIndexName;
    }

    public void setAskIndexName(String askIndexName) {
        this.askIndexName = askIndexName;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public List<Map<String, Object>> getIndexDatas() {
        return indexDatas;
    }

    public void setIndexDatas(List<Map<String, Object>> indexDatas) {
        this.indexDatas = indexDatas;
    }

    public void setOriginDatas(List<Map<String, Object>> originDatas) {
        this.originDatas = originDatas;
    }

    public JSONObject getStatisticObj() {
        return statisticObj;
    }

    public void setStatisticObj(JSONObject statisticObj) {
        this.statisticObj = statisticObj;
    }

    public void setStatisticsParam(JSONObject statisticsParam) {
        this.statisticsParam = statisticsParam;
    }

    public Map<String, JSONArray> getCardMap() {
        return cardMap;
    }

    public void setCardMap(Map<String, JSONArray> cardMap) {
        this.cardMap = cardMap;
    }

    public Map<String, JSONObject> getHeadMap() {
        return headMap;
    }

    public void setHeadMap(Map<String, JSONObject> headMap) {
        this.headMap = headMap;
    }
}

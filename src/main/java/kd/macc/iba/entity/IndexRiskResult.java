/*
 * The chat's answer to an "index risk" question: how many risk warnings are still open in the
 * organisations the user may see, how they spread over the risk levels, and the latest few
 * warnings. IndexRiskStrategy fills it for DialogueFormPlugin.
 */
package kd.macc.iba.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 对话中"指标风险"的回答：用户有权查看的组织下未关闭的风险预警数、按风险等级的分布与最近的几条预警。
 */
public class IndexRiskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 未关闭的风险预警总数 */
    private int total;
    /** 风险等级名称 -> 预警数 */
    private Map<String, Integer> levelCountMap = new LinkedHashMap<>(4);
    /** 最近的风险预警，每条含 id、billno、name、org、period、risklevel、value、status、checktime */
    private List<Map<String, Object>> events = new ArrayList<>(10);

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Map<String, Integer> getLevelCountMap() {
        return levelCountMap;
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public void setEvents(List<Map<String, Object>> events) {
        this.events = events;
    }
}

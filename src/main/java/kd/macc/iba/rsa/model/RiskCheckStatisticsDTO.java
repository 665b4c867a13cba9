/*
 * Statistics of one risk scan, keyed by organisation and period kind: the check items and risks
 * that ran or failed, the risk warnings made and the execution logs written. The risk calculation
 * task records each unit in it and leaves it in the app cache as JSON, from which the risk check
 * form builds its result entry.
 */
package kd.macc.iba.rsa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一次风险扫描的统计结果，扫描任务结束时以 JSON 放进应用缓存，扫描界面读回后生成结果分录。
 * 各 Map 的键为 "组织id-执行时间类型"，值为对应的检查项、风险或风险预警 id 集合。
 */
public class RiskCheckStatisticsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 执行成功的检查项 */
    private Map<String, Set<Long>> riskItemCountMap = new HashMap<>(8);
    /** 执行成功的风险 */
    private Map<String, Set<Long>> riskCountMap = new HashMap<>(8);
    /** 生成的风险预警 */
    private Map<String, Set<Long>> riskEventCountMap = new HashMap<>(8);
    /** 执行失败的检查项 */
    private Map<String, Set<Long>> errorRiskItemMap = new HashMap<>(8);
    /** 执行失败的风险 */
    private Map<String, Set<Long>> errorRiskMap = new HashMap<>(8);
    /** 生成的执行日志 */
    private List<Long> exeLogIds = new ArrayList<>(8);
    /** 执行失败的计算单元数 */
    private int failRiskItemCount;
    /** 执行失败的风险数（不重复） */
    private int errorRiskCount;

    /**
     * 记录一个计算单元的结果，失败的风险数随失败风险集合更新
     */
    public synchronized void record(RiskCalculateDTO dto, boolean success, List<Long> eventIds, Long exeLogId) {
        // The key joins organisation id and time type code, so org 100 with type "1" gives
        // "100-1". Units of different check items in the same organisation and time type share one
        // bucket, and the sets hold each id once.
        String key = dto.getStatisticsKey();
        // A unit scanned by check item has an empty risk id list, so it adds its item to the
        // success map but nothing to the risk map.
        if (success) {
            add(riskItemCountMap, key, dto.getRiskItemId());
            for (Long riskId : dto.getRiskIds()) {
                add(riskCountMap, key, riskId);
            }
            // The event list may be null here, and is then skipped; the other maps still take the
            // unit.
            if (eventIds != null) {
                for (Long eventId : eventIds) {
                    add(riskEventCountMap, key, eventId);
                }
            }
        } else {
            // This counts units, not distinct items. An item that fails in two organisations adds
            // 2, while the failed-item map holds it once under each of two keys.
            failRiskItemCount++;
            add(errorRiskItemMap, key, dto.getRiskItemId());
            for (Long riskId : dto.getRiskIds()) {
                add(errorRiskMap, key, riskId);
            }
            // The failed-risk count is rebuilt from the union of every key's set, so a risk that
            // fails under both "100-1" and "200-1" counts once. Any value set through the setter
            // is replaced at the next failure.
            Set<Long> errorRisks = new HashSet<>(8);
            errorRiskMap.values().forEach(errorRisks::addAll);
            errorRiskCount = errorRisks.size();
        }
        // A null log id, from a missing check item or a failed log save, leaves no entry in the
        // list.
        if (exeLogId != null) {
            exeLogIds.add(exeLogId);
        }
    }

    /**
     * The set for a key is created on its first id; adding an id that is already there changes
     * nothing.
     */
    private static void add(Map<String, Set<Long>> map, String key, Long id) {
        map.computeIfAbsent(key, k -> new HashSet<>(8)).add(id);
    }

    /**
     * The getters hand out the live collections and are not synchronized; with the setters they
     * let JSON turn the object into text and back.
     */
    public Map<String, Set<Long>> getRiskItemCountMap() {
        return riskItemCountMap;
    }

    public void setRiskItemCountMap(Map<String, Set<Long>> riskItemCountMap) {
        this.riskItemCountMap = riskItemCountMap;
    }

    public Map<String, Set<Long>> getRiskCountMap() {
        return riskCountMap;
    }

    public void setRiskCountMap(Map<String, Set<Long>> riskCountMap) {
        this.riskCountMap = riskCountMap;
    }

    public Map<String, Set<Long>> getRiskEventCountMap() {
        return riskEventCountMap;
    }

    public void setRiskEventCountMap(Map<String, Set<Long>> riskEventCountMap) {
        this.riskEventCountMap = riskEventCountMap;
    }

    public Map<String, Set<Long>> getErrorRiskItemMap() {
        return errorRiskItemMap;
    }

    public void setErrorRiskItemMap(Map<String, Set<Long>> errorRiskItemMap) {
        this.errorRiskItemMap = errorRiskItemMap;
    }

    public Map<String, Set<Long>> getErrorRiskMap() {
        return errorRiskMap;
    }

    public void setErrorRiskMap(Map<String, Set<Long>> errorRiskMap) {
        this.errorRiskMap = errorRiskMap;
    }

    public List<Long> getExeLogIds() {
        return exeLogIds;
    }

    public void setExeLogIds(List<Long> exeLogIds) {
        this.exeLogIds = exeLogIds;
    }

    public int getFailRiskItemCount() {
        return failRiskItemCount;
    }

    public void setFailRiskItemCount(int failRiskItemCount) {
        this.failRiskItemCount = failRiskItemCount;
    }

    public int getErrorRiskCount() {
        return errorRiskCount;
    }

    /**
     * Setting the count does not touch the failed-risk map; record recomputes the count from that
     * map.
     */
    public void setErrorRiskCount(int errorRiskCount) {
        this.errorRiskCount = errorRiskCount;
    }
}

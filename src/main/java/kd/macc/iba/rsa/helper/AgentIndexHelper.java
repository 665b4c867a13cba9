/*
 * Reads the scene set-up of an AI semantic index (iba_agentindex) for the risk module: each row of
 * the index entry, or of a derived index's sub-entry, ties a set of analysis scenes to a financial
 * index and a chart unit. The risk item form and the index preview use it to find the row that
 * matches exactly the scenes a user chose.
 */
package kd.macc.iba.rsa.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.rsa.model.RiskAnalysisSceneDTO;

/**
 * 读取 AI 语义指标（iba_agentindex）的口径配置。多口径指标的指标分录 indexentry 每行是一组分析场景
 * （index_analysisscene）对应一个指标（index_fasindex）与图表单位（index_chartunit，缺省取指标清单的
 * chartunit）；衍生指标分录 entryentity 每行的子分录 deriveindexsubentry 同样按分析场景
 * （subderive_analysisscene）对应指标（subderive_fasindex），图表单位取衍生行的 derive_chartunit。
 */
public class AgentIndexHelper {

    /**
     * Entity number passed to loadSingle, so every lookup in this class reads the full
     * iba_agentindex record.
     */
    private static final String ENTITY_AGENTINDEX = "iba_agentindex";

    private AgentIndexHelper() {
    }

    /**
     * 按id加载完整的AI语义指标，不存在时为 null
     */
    public static DynamicObject queryAgentIndexById(Object agentIndexId) {
        // A null id returns null without querying, so both scene queries then return their empty
        // list.
        if (agentIndexId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(agentIndexId, ENTITY_AGENTINDEX);
    }

    /**
     * 指标分录中的口径配置，一行一项，未选分析场景的行跳过
     */
    public static List<RiskAnalysisSceneDTO> queryAnalysisSceneFromIndexEntry(Object agentIndexId) {
        // A new list is returned even when nothing is found, so callers can loop over it without a
        // null check.
        List<RiskAnalysisSceneDTO> sceneDTOList = new ArrayList<>(4);
        DynamicObject agentIndex = queryAgentIndexById(agentIndexId);
        if (agentIndex == null) {
            return sceneDTOList;
        }
        // Header chart unit, used only for index entry rows whose own index_chartunit is null or
        // an empty string.
        String defaultChartUnit = agentIndex.getString("chartunit");
        for (DynamicObject indexEntry : agentIndex.getDynamicObjectCollection("indexentry")) {
            // Rows with no scenes are dropped: getRiskAnalysisSceneDTO rejects an empty selection,
            // so an empty row could never be matched.
            Set<String> sceneIds = sceneIds(indexEntry.getDynamicObjectCollection("index_analysisscene"));
            if (sceneIds.isEmpty()) {
                continue;
            }
            // A row with its own unit keeps it, and a row whose unit is null or "" takes the
            // header chartunit read above.
            Object chartUnit = indexEntry.get("index_chartunit");
            sceneDTOList.add(new RiskAnalysisSceneDTO(sceneIds, indexEntry.getDynamicObject("index_fasindex"),
                    chartUnit == null || chartUnit.toString().isEmpty() ? defaultChartUnit : chartUnit.toString()));
        }
        return sceneDTOList;
    }

    /**
     * 衍生指标（衍生分录行 id 等于 valueType）子分录中的口径配置
     */
    public static List<RiskAnalysisSceneDTO> queryAnalysisSceneFromDeriveIndexSubEntry(Object agentIndexId, String valueType) {
        List<RiskAnalysisSceneDTO> sceneDTOList = new ArrayList<>(4);
        DynamicObject agentIndex = queryAgentIndexById(agentIndexId);
        if (agentIndex == null || valueType == null) {
            return sceneDTOList;
        }
        for (DynamicObject deriveEntry : agentIndex.getDynamicObjectCollection("entryentity")) {
            // The derive row's primary key is compared as a string, so a key of 123 matches
            // valueType "123". A null valueType already returned above.
            if (!valueType.equals(String.valueOf(deriveEntry.getPkValue()))) {
                continue;
            }
            // Unlike the index entry, there is no fallback to the header chartunit: every
            // sub-entry of the row takes derive_chartunit as it is, even when it is null.
            String chartUnit = deriveEntry.getString("derive_chartunit");
            for (DynamicObject subEntry : deriveEntry.getDynamicObjectCollection("deriveindexsubentry")) {
                Set<String> sceneIds = sceneIds(subEntry.getDynamicObjectCollection("subderive_analysisscene"));
                if (sceneIds.isEmpty()) {
                    continue;
                }
                sceneDTOList.add(new RiskAnalysisSceneDTO(sceneIds, subEntry.getDynamicObject("subderive_fasindex"),
                        chartUnit));
            }
        }
        return sceneDTOList;
    }

    /**
     * 所选分析场景是否正好是某一行配置的场景组合
     */
    public static boolean checkAnalysisSceneValid(Set<String> selectSceneIdSet, List<RiskAnalysisSceneDTO> sceneDTOList) {
        // Valid exactly when the lookup finds a row, so both methods share one matching rule.
        return getRiskAnalysisSceneDTO(selectSceneIdSet, sceneDTOList) != null;
    }

    /**
     * 与所选分析场景组合完全相同的口径配置，没有时为 null
     */
    public static RiskAnalysisSceneDTO getRiskAnalysisSceneDTO(Set<String> selectSceneIdSet,
            List<RiskAnalysisSceneDTO> sceneDTOList) {
        // An empty or null selection never matches, even if some configuration row has no scenes.
        if (selectSceneIdSet == null || selectSceneIdSet.isEmpty() || sceneDTOList == null) {
            return null;
        }
        for (RiskAnalysisSceneDTO sceneDTO : sceneDTOList) {
            // Set equality needs the exact same ids. A selection {A,B} matches a row {A,B}, but
            // not {A} or {A,B,C}. If two rows carry the same set, the first in list order wins.
            if (selectSceneIdSet.equals(sceneDTO.getSceneIds())) {
                return sceneDTO;
            }
        }
        return null;
    }

    /**
     * Turns a multi-select base data field into a set of id strings. Order and duplicate rows are
     * lost, and rows whose fbasedataid is null are skipped.
     */
    private static Set<String> sceneIds(DynamicObjectCollection scenes) {
        Set<String> sceneIds = new HashSet<>(4);
        if (scenes == null) {
            return sceneIds;
        }
        for (DynamicObject scene : scenes) {
            DynamicObject sceneDy = scene.getDynamicObject("fbasedataid");
            if (sceneDy != null) {
                // Ids are kept as strings so they can be compared with the String ids of the
                // user's selection.
                sceneIds.add(sceneDy.getString("id"));
            }
        }
        return sceneIds;
    }
}

/*
 * Keeps the AI semantic indexes (iba_agentindex) in the vector store: it creates their repository
 * and schema and records them in the app's parameters, stores one vector per index from its name
 * and derived-index names (or deletes them), and searches for the indexes closest to a text.
 * AgentIndexListPlugin uses it.
 */
package kd.macc.iba.faf.vector.processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.iba.faf.vector.VectorSchemaHelper;
import kd.macc.iba.faf.vector.dto.CreateSchemaResult;
import vectorstore.VectorStore;

/**
 * AI语义指标（iba_agentindex）向量处理：向量库与 schema 记在应用参数 indexvector（存储库）与
 * indexvectornumber（schema 编号）中；每个指标以“名称 + 衍生指标名称”为文本存一条向量，id 为指标 id。
 */
public class AgentIndexVectorProcessor {

    private static final Log log = LogFactory.getLog(AgentIndexVectorProcessor.class);

    /**
     * Parameter key holding the repository id as text, written by createSchema.
     */
    public static final String PARAM_REPOSITORY = "indexvector";
    /**
     * Parameter key holding the schema number; synData and search read it through getAgentParam.
     */
    public static final String PARAM_SCHEMA = "indexvectornumber";

    /**
     * iba 应用在根组织上的参数，值转为字符串
     */
    public static Map<String, String> getAgentParam() {
        // Null values become "", so a present key never maps to null; a key that is absent still
        // gives null from get.
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam());
        Map<String, String> result = new HashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        return result;
    }

    private static AppParam appParam() {
        // Load and save both build the parameter address here, so they read and write the same
        // parameter set of the iba app at the root organization.
        return new AppParam(AppMetadataCache.getAppInfo("iba").getId(), "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
    }

    /**
     * 创建指标向量存储库和 schema，并写入应用参数
     *
     * @param agentParamDy 智能体参数，可为空；有 name 时作为存储库名称
     */
    public CreateSchemaResult createSchema(DynamicObject agentParamDy) {
        try {
            // Without a parameter object or its name the repository is named iba_agentindex.
            String name = agentParamDy == null || StringUtils.isEmpty(agentParamDy.getString("name"))
                    ? "iba_agentindex" : agentParamDy.getString("name");
            // A new repository is created on every call, even when the parameters already name
            // one.
            long repositoryId = VectorStore.createRepository(name);
            String schemaNumber = VectorStore.createSchema(repositoryId, "iba_agentindex",
                    Arrays.asList("id", "number", "name", "deriveindexname"));
            // The current parameters are loaded and the two keys added, so the save writes them
            // together with every parameter already set.
            Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam());
            params.put(PARAM_REPOSITORY, String.valueOf(repositoryId));
            params.put(PARAM_SCHEMA, schemaNumber);
            // If the parameters cannot be saved the schema is deleted, so no schema is left that
            // the parameters do not name.
            if (!SystemParamServiceHelper.saveAppParameter(appParam(), params).isSuccess()) {
                VectorStore.deleteSchema(schemaNumber);
                log.error("create agent index schema failed: save app parameter failed");
                return CreateSchemaResult.fail();
            }
            return CreateSchemaResult.success(schemaNumber);
        } catch (Exception e) {
            log.error("create agent index schema failed", e);
            return CreateSchemaResult.fail();
        }
    }

    /**
     * 同步指标向量
     *
     * @param agentIndexes 指标
     * @param paramMap     existRepo：存储库是否已存在；deleteVector：为 true 时删除这些指标的向量
     * @return 是否成功
     */
    public boolean synData(DynamicObject[] agentIndexes, Map<String, Object> paramMap) {
        // The schema comes only from the app parameters createSchema saved.
        String schemaNumber = getAgentParam().get(PARAM_SCHEMA);
        if (!VectorStore.existsSchema(schemaNumber)) {
            log.error("agent index schema {} not found", schemaNumber);
            return false;
        }
        // Only Boolean.TRUE selects deletion; any other value, the text "true" included, upserts.
        boolean deleteVector = Boolean.TRUE.equals(paramMap.get("deleteVector"));
        try {
            if (deleteVector) {
                // Ids are the primary keys as text, the same ids the upsert path stores, so a
                // deletion hits the vectors synData wrote.
                List<String> ids = new ArrayList<>(agentIndexes.length);
                for (DynamicObject index : agentIndexes) {
                    ids.add(String.valueOf(index.getPkValue()));
                }
                int removed = VectorStore.delete(schemaNumber, ids);
                log.info("agent index vectors removed: {}", removed);
                return true;
            }
            for (DynamicObject index : agentIndexes) {
                // Null entries are skipped on the upsert path.
                if (Objects.isNull(index)) {
                    continue;
                }
                List<String> deriveNames = new ArrayList<>(4);
                // The entry is read only when the object carries it, so indexes loaded without
                // their entries are stored by name alone.
                if (index.containsProperty("entryentity")) {
                    DynamicObjectCollection entries = index.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entries) {
                        String deriveName = entry.getString("deriveindexname");
                        if (StringUtils.isNotEmpty(deriveName)) {
                            deriveNames.add(deriveName);
                        }
                    }
                }
                String name = index.getString("name");
                Map<String, Object> meta = new LinkedHashMap<>(4);
                meta.put("indexId", index.getPkValue());
                meta.put("name", name);
                meta.put("deriveindexname", String.join(",", deriveNames));
                // For name "Revenue" with derived names "YoY" and "MoM" the text is "Revenue YoY
                // MoM", while the metadata keeps "YoY,MoM".
                String text = deriveNames.isEmpty() ? name : name + " " + String.join(" ", deriveNames);
                // Keyed by the index id, so a second sync of an index replaces its vector.
                VectorStore.upsert(schemaNumber, String.valueOf(index.getPkValue()), text, meta);
            }
            return true;
        } catch (Exception e) {
            log.error("agent index vector sync failed", e);
            return false;
        }
    }

    /**
     * 按文本检索最相近的指标
     */
    public List<Map<String, Object>> search(String text, int topK) {
        // Delegates to VectorSchemaHelper.search, so a missing schema gives an empty list.
        return VectorSchemaHelper.search(getAgentParam().get(PARAM_SCHEMA), text, topK);
    }
}

/*
 * Clarifies the parameters a user confirmed in the index chat: each value without a member is
 * looked up in the dimension knowledge base (vector store) and the closest member above a minimum
 * score is filled in.
 */
package kd.macc.iba.diagnosis.paramclear;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.vector.VectorSchemaHelper;

/**
 * 参数澄清：把用户确认的参数文本在维度知识库（向量库）中检索为维度成员
 */
public class ParamVectorNewHandler {

    private static final Log log = LogFactory.getLog(ParamVectorNewHandler.class);

    /** 相似度低于此值视为未匹配 */
    private static final double MIN_SCORE = 0.5D;

    private ParamVectorNewHandler() {
    }

    /**
     * 处理确认的参数：content.items（或 content.params）中每项 {dimNumber, dimName, value, memberId}，
     * 已有 memberId 的原样保留，其余按 value 文本检索最相近的维度成员，填入 memberId、memberNumber、memberName、
     * score，matched 表示是否匹配。
     *
     * @param userConfirm   用户确认的消息
     * @param chatSessionId 会话号
     * @param schemaNumber  检索的知识库 schema，为空时检索全部已同步的维度配置
     */
    public static JSONArray processIndexParam(JSONObject userConfirm, String chatSessionId, String schemaNumber) {
        // Items come from content.items, or from content.params when items is absent. Without
        // content or either list, the result is empty.
        JSONObject content = userConfirm.getJSONObject("content");
        JSONArray items = content == null ? null : content.getJSONArray("items");
        if (items == null && content != null) {
            items = content.getJSONArray("params");
        }
        JSONArray result = new JSONArray();
        if (items == null) {
            return result;
        }
        // The schema list is resolved once for all items; when it is empty, every item without a
        // memberId stays unmatched.
        List<String> schemas = schemas(schemaNumber);
        for (int i = 0; i < items.size(); i++) {
            // Each item is cloned, so the keys added below go into the copy and not into the entry
            // inside userConfirm.
            JSONObject item = (JSONObject) items.getJSONObject(i).clone();
            // An item that already names a member is passed through as matched, with no search.
            if (StringUtils.isNotEmpty(item.getString("memberId"))) {
                item.put("matched", true);
                result.add(item);
                continue;
            }
            // The search text is value, or text when value is empty; with neither, the item ends
            // unmatched.
            String text = item.getString("value");
            if (StringUtils.isEmpty(text)) {
                text = item.getString("text");
            }
            Map<String, Object> best = null;
            // Starting at MIN_SCORE and comparing with >= means a hit needs a score of at least
            // 0.5. Across schemas the highest score wins, and a later schema wins a tie. For
            // example, top hits of 0.62 in one schema and 0.71 in another choose the 0.71 member,
            // while 0.4 everywhere leaves the item unmatched.
            double bestScore = MIN_SCORE;
            if (StringUtils.isNotEmpty(text)) {
                for (String schema : schemas) {
                    // Only the single nearest hit of each schema is requested.
                    for (Map<String, Object> hit : VectorSchemaHelper.search(schema, text, 1)) {
                        double score = ((Number) hit.get("score")).doubleValue();
                        if (score >= bestScore) {
                            bestScore = score;
                            best = hit;
                        }
                    }
                }
            }
            // Unmatched items keep their own fields and get matched false, with no member keys
            // added.
            item.put("matched", best != null);
            if (best != null) {
                item.put("memberId", best.get("memberId"));
                item.put("memberNumber", best.get("number"));
                item.put("memberName", best.get("name"));
                item.put("memberEntity", best.get("entity"));
                item.put("score", bestScore);
            }
            result.add(item);
        }
        log.info("<wf_cwzdfx>--param confirm {}: {}", chatSessionId, result.toJSONString());
        return result;
    }

    private static List<String> schemas(String schemaNumber) {
        List<String> schemas = new ArrayList<>(4);
        if (StringUtils.isNotEmpty(schemaNumber)) {
            schemas.add(schemaNumber);
            return schemas;
        }
        // When no schema is given, every distinct non-empty schemanumber of the dimension vector
        // configs is searched, in query order.
        DynamicObjectCollection configs = QueryServiceHelper.query("iba_dim_vector_config", "schemanumber",
                new QFilter[]{new QFilter("schemanumber", "!=", "")});
        for (DynamicObject config : configs) {
            String schema = config.getString("schemanumber");
            if (StringUtils.isNotEmpty(schema) && !schemas.contains(schema)) {
                schemas.add(schema);
            }
        }
        return schemas;
    }
}

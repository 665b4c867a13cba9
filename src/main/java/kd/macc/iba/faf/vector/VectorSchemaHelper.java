/*
 * Maintains the knowledge in the vector store: it deletes a schema, loads the members of a
 * dimension's base data or assistant-data groups into its schema in the background while keeping a
 * sync log (iba_dim_vector_synlog), and searches a schema for the members closest to a text. The
 * dimension sync list, the AI index list and the chat's parameter clarification use it.
 */
package kd.macc.iba.faf.vector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import vectorstore.VectorStore;

/**
 * 向量库 schema 与知识（维度成员向量）的维护
 */
public class VectorSchemaHelper {

    private static final Log log = LogFactory.getLog(VectorSchemaHelper.class);

    /**
     * Each execBatchAddKnowledge call saves one row of this entity keyed by relevance; the
     * background task finds that row by relevance, waits on it and then completes it.
     */
    private static final String SYNLOG_ENTITY = "iba_dim_vector_synlog";
    /**
     * Only this fieldtype makes fieldnumber a list of entity codes; any other value makes it a
     * list of assistant-data group ids.
     */
    private static final String BASEDATA = "Basedata";
    /**
     * Also used as the members map key, so assistant-data vectors get ids such as
     * "bos_assistantdata_detail:123".
     */
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";
    /** 后台任务等待调用方保存日志的最长时间 */
    private static final long WAIT_MILLIS = 10000L;

    private VectorSchemaHelper() {
    }

    /**
     * 删除 schema 及其全部向量
     */
    public static boolean delSchema(String schemaNumber) {
        // The store's result is logged and returned as is.
        boolean deleted = VectorStore.deleteSchema(schemaNumber);
        log.info("delete vector schema {}: {}", schemaNumber, deleted);
        return deleted;
    }

    /**
     * 以 relevance 为关联写一条同步日志（synnum 为要同步的成员数，状态 A 同步中），再在后台把维度配置的成员
     * 写入其知识库 schema：后台任务等调用方保存完日志（日志的 vector 已填）后开始，结束时把成功与失败的成员 id
     * 写入 billsuccess_tag/billfail_tag，状态置为 B（完成）。维度来源为基础资料（Basedata）时 fieldnumber
     * 为逗号分隔的实体编码，否则为辅助资料分组 id。
     *
     * @return "true" 已开始，"false" 失败，其他为给用户的提示
     */
    public static String execBatchAddKnowledge(DynamicObject dimensionDy, String relevance) {
        // The schema number is the one AgentDimensionVectorProcessor.createSchema writes onto the
        // configuration; without it nothing is queried or logged.
        String schemaNumber = dimensionDy.getString("schemanumber");
        if (!VectorStore.existsSchema(schemaNumber)) {
            return ResManager.loadKDString("知识库不存在，请删除向量库后重新同步。", "VectorSchemaHelper_0", "macc-iba-business");
        }
        String fieldType = dimensionDy.getString("fieldtype");
        // A blank fieldnumber becomes "", for which queryMembers returns an empty map, giving a
        // count of 0.
        String fieldNumber = StringUtils.isEmpty(dimensionDy.getString("fieldnumber")) ? ""
                : dimensionDy.getString("fieldnumber").trim();
        try {
            // Members are queried on the caller's thread, so synnum is their exact count (two
            // entities with 3 and 5 rows give 8) and the background task uses that same snapshot.
            Map<String, DynamicObjectCollection> members = queryMembers(fieldType, fieldNumber);
            int count = 0;
            for (DynamicObjectCollection entityMembers : members.values()) {
                count += entityMembers.size();
            }
            DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject(SYNLOG_ENTITY);
            logDy.set("relevance", relevance);
            logDy.set("synnum", count);
            logDy.set("billsuccess_tag", "");
            logDy.set("billfail_tag", "");
            logDy.set("synstatus", "A");
            logDy.set("createtime", new Date());
            logDy.set("fieldtype", fieldType);
            logDy.set("fieldnumber", fieldNumber);
            logDy.set("schemanumber", schemaNumber);
            logDy.set("dimensionid", String.valueOf(dimensionDy.getPkValue()));
            // The log is saved before the task is submitted, so the task can find it by relevance;
            // the task still waits until the log's vector is filled.
            SaveServiceHelper.save(new DynamicObject[]{logDy});
            // Only set on the passed object here; storing it is left to the caller.
            dimensionDy.set("relevance", relevance);
            // With no members no task is started and the log keeps status A.
            if (count > 0) {
                // The task name carries relevance, and the lambda captures the members already
                // queried, so no query runs again in the background.
                ThreadPools.executeOnce("iba-dim-vector-" + relevance,
                        () -> addKnowledge(schemaNumber, members, relevance));
            }
            return "true";
        } catch (Exception e) {
            log.error("execBatchAddKnowledge failed", e);
            return "false";
        }
    }

    private static void addKnowledge(String schemaNumber, Map<String, DynamicObjectCollection> members, String relevance) {
        QFilter[] logFilter = {new QFilter("relevance", "=", relevance)};
        // 等调用方保存完日志，避免后台结果被其覆盖
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // Polls every 50 ms for up to WAIT_MILLIS (10 s) for the log row with a non-empty vector;
        // after the deadline the upserts start regardless.
        while (System.currentTimeMillis() < deadline) {
            DynamicObject logDy = BusinessDataServiceHelper.loadSingle(SYNLOG_ENTITY, "id,vector", logFilter);
            if (logDy != null && StringUtils.isNotEmpty(logDy.getString("vector"))) {
                break;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops, but the members are still
                // written.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Both lists hold member ids as text, later joined into the log.
        List<String> success = new ArrayList<>(16);
        List<String> fail = new ArrayList<>(0);
        for (Map.Entry<String, DynamicObjectCollection> entry : members.entrySet()) {
            for (DynamicObject member : entry.getValue()) {
                String id = member.getString("id");
                String name = member.getString("name");
                try {
                    Map<String, Object> meta = new LinkedHashMap<>(4);
                    meta.put("memberId", member.getLong("id"));
                    meta.put("number", member.getString("number"));
                    meta.put("name", name);
                    meta.put("entity", entry.getKey());
                    // The vector id "entity:id" (for example "bd_material:1001") keeps equal ids
                    // of different entities apart and lets a re-sync replace the same vector; the
                    // text is the name, or the number when the name is empty.
                    VectorStore.upsert(schemaNumber, entry.getKey() + ":" + id,
                            StringUtils.isEmpty(name) ? member.getString("number") : name, meta);
                    success.add(id);
                } catch (Exception e) {
                    log.error("add knowledge failed: " + entry.getKey() + " " + id, e);
                    fail.add(id);
                }
            }
        }
        // The full row is reloaded so the update carries the vector the caller saved; if the row
        // cannot be found the results are only logged.
        DynamicObject logDy = BusinessDataServiceHelper.loadSingle(SYNLOG_ENTITY, logFilter);
        if (logDy != null) {
            // Ids are joined with commas, for example "1,2,3".
            logDy.set("billsuccess_tag", String.join(",", success));
            logDy.set("billfail_tag", String.join(",", fail));
            logDy.set("synstatus", "B");
            SaveServiceHelper.update(logDy);
        }
        log.info("dimension knowledge {} done, success: {}, fail: {}", relevance, success.size(), fail.size());
    }

    private static Map<String, DynamicObjectCollection> queryMembers(String fieldType, String fieldNumber) {
        Map<String, DynamicObjectCollection> members = new LinkedHashMap<>(4);
        // Blank input gives an empty map, which execBatchAddKnowledge counts as zero members.
        if (StringUtils.isEmpty(fieldNumber)) {
            return members;
        }
        if (BASEDATA.equals(fieldType)) {
            // Codes are trimmed and empty ones skipped, so "a, b,," queries a and b; every row
            // with an id is taken.
            for (String entity : fieldNumber.split(",")) {
                if (StringUtils.isNotEmpty(entity.trim())) {
                    members.put(entity.trim(), QueryServiceHelper.query(entity.trim(), "id,number,name",
                            new QFilter[]{new QFilter("id", "is not null", null)}));
                }
            }
        } else {
            Set<Long> groups = new HashSet<>(4);
            for (String group : fieldNumber.split(",")) {
                if (StringUtils.isNotEmpty(group.trim())) {
                    // Non-numeric group text makes Long.parseLong throw, which
                    // execBatchAddKnowledge catches and answers with "false".
                    groups.add(Long.parseLong(group.trim()));
                }
            }
            members.put(ASSISTANT_ENTITY, QueryServiceHelper.query(ASSISTANT_ENTITY, "id,number,name",
                    new QFilter[]{new QFilter("group", "in", groups)}));
        }
        return members;
    }

    /**
     * 在 schema 中检索与文本最相近的 topK 条知识，schema 不存在时为空
     */
    public static List<Map<String, Object>> search(String schemaNumber, String text, int topK) {
        // A missing schema gives an empty list instead of a call to VectorStore.search.
        if (!VectorStore.existsSchema(schemaNumber)) {
            return Collections.emptyList();
        }
        return VectorStore.search(schemaNumber, text, topK);
    }
}

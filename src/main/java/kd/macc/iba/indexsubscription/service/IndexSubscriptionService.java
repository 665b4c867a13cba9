/*
 * Lets the current user list, add, change and cancel subscriptions to AI semantic indexes
 * (iba_indexsubscription), with the organisation and the push frequency. The chat page calls it
 * through DialogueFormPlugin with "indexsubscription." message types; each call answers with a
 * success flag, a message and the data.
 */
package kd.macc.iba.indexsubscription.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 指标订阅：当前用户订阅 AI 语义指标（iba_agentindex），订阅记录存于 iba_indexsubscription
 * （userid、agentindex、indexname、org、frequency、enable、createtime、modifytime）。
 * 对话页面以 msgType “indexsubscription.方法” 调用：list、subscribe、update、unsubscribe。
 */
public class IndexSubscriptionService {

    private static final Log log = LogFactory.getLog(IndexSubscriptionService.class);

    public static final String ENTITY = "iba_indexsubscription";
    private static final String INDEX_ENTITY = "iba_agentindex";
    /**
     * toMap reads agentindex, indexname, org, frequency, enable and createtime from rows loaded
     * with these fields, so those fields must stay listed here.
     */
    private static final String FIELDS = "id,userid,agentindex,indexname,org,frequency,enable,createtime,modifytime";
    /** 默认推送频率 */
    private static final String DEFAULT_FREQUENCY = "day";

    private IndexSubscriptionService() {
    }

    /**
     * 按方法名分发
     *
     * @param method  list | subscribe | update | unsubscribe
     * @param content 页面消息内容
     * @return list 为订阅列表，其余为 {success, message, data}
     */
    public static Object dispatch(String method, Map<String, Object> content) {
        try {
            // A null method makes the switch throw NullPointerException. A null content in
            // subscribe, update or unsubscribe also throws. Both end in the catch below as a
            // failed result.
            switch (method) {
                case "list":
                    // list answers with the bare list, not wrapped in success, message and data
                    // like the other methods.
                    return list();
                case "subscribe":
                    // toLong accepts numbers or numeric text; text such as "abc" throws
                    // NumberFormatException. A frequency that is not a String throws
                    // ClassCastException. Both are caught below.
                    return subscribe(toLong(content.get("indexId")), toLong(content.get("orgId")),
                            (String) content.get("frequency"));
                case "update":
                    return update(toLong(content.get("id")), (String) content.get("frequency"), content.get("enable"));
                case "unsubscribe":
                    return unsubscribe(toLong(content.get("id")));
                default:
                    return result(false, String.format(ResManager.loadKDString("不支持的订阅操作：%s",
                            "IndexSubscriptionService_0", "macc-iba-business"), method), null);
            }
        } catch (RuntimeException e) {
            log.error("index subscription " + method + " failed", e);
            return result(false, e.getMessage(), null);
        }
    }

    /**
     * 当前用户的订阅，按创建时间倒序
     */
    public static List<Map<String, Object>> list() {
        // Only rows whose userid is the current user are loaded, newest created first.
        DynamicObject[] subscriptions = BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("userid", "=", currentUserId())}, "createtime desc");
        List<Map<String, Object>> result = new ArrayList<>(subscriptions.length);
        for (DynamicObject subscription : subscriptions) {
            result.add(toMap(subscription));
        }
        return result;
    }

    private static Map<String, Object> subscribe(Long indexId, Long orgId, String frequency) {
        if (indexId == null) {
            return result(false, ResManager.loadKDString("请选择要订阅的指标。", "IndexSubscriptionService_1",
                    "macc-iba-business"), null);
        }
        DynamicObject index = QueryServiceHelper.queryOne(INDEX_ENTITY, "id,name,enable",
                new QFilter[]{new QFilter("id", "=", indexId)});
        if (index == null) {
            return result(false, ResManager.loadKDString("指标不存在。", "IndexSubscriptionService_2",
                    "macc-iba-business"), null);
        }
        // The duplicate key is user, index and organisation, with a missing organisation stored
        // and compared as 0. enable is not part of the check, so a disabled subscription still
        // blocks a new one for the same key.
        QFilter[] own = {new QFilter("userid", "=", currentUserId()), new QFilter("agentindex", "=", indexId),
                new QFilter("org", "=", orgId == null ? 0L : orgId)};
        if (QueryServiceHelper.exists(ENTITY, own)) {
            return result(false, ResManager.loadKDString("已订阅该指标。", "IndexSubscriptionService_3",
                    "macc-iba-business"), null);
        }
        Date now = new Date();
        DynamicObject subscription = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        subscription.set("userid", currentUserId());
        subscription.set("agentindex", indexId);
        subscription.set("indexname", index.getString("name"));
        subscription.set("org", orgId == null ? 0L : orgId);
        // An empty frequency falls back to "day"; any other text is stored unchecked.
        subscription.set("frequency", StringUtils.isEmpty(frequency) ? DEFAULT_FREQUENCY : frequency);
        // enable is kept as the text "1" or "0", and new subscriptions start at "1".
        subscription.set("enable", "1");
        subscription.set("createtime", now);
        subscription.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{subscription});
        // Reloads by the same user, index and organisation filter to get the stored id. If nothing
        // is found, data is null while success is still true.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, own);
        return result(true, null, saved == null ? null : toMap(saved));
    }

    public static Map<String, Object> update(Long id, String frequency, Object enable) {
        // loadOwn also filters by the current user, so another user's subscription id is reported
        // as not existing.
        DynamicObject subscription = loadOwn(id);
        if (subscription == null) {
            return result(false, ResManager.loadKDString("订阅不存在。", "IndexSubscriptionService_4",
                    "macc-iba-business"), null);
        }
        // Only a non-empty frequency and a non-null enable are applied; everything else stays as
        // stored, but modifytime is always renewed.
        if (StringUtils.isNotEmpty(frequency)) {
            subscription.set("frequency", frequency);
        }
        if (enable != null) {
            // Boolean true, Integer or Long 1, or the text "1" give "1". Anything else gives "0",
            // for example false, the text "true" or 1.0.
            subscription.set("enable", Boolean.TRUE.equals(enable) || "1".equals(String.valueOf(enable)) ? "1" : "0");
        }
        subscription.set("modifytime", new Date());
        SaveServiceHelper.update(subscription);
        return result(true, null, toMap(subscription));
    }

    private static Map<String, Object> unsubscribe(Long id) {
        if (loadOwn(id) == null) {
            return result(false, ResManager.loadKDString("订阅不存在。", "IndexSubscriptionService_4",
                    "macc-iba-business"), null);
        }
        // Deletes by id alone; ownership was checked by loadOwn just above.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", id)});
        return result(true, null, null);
    }

    private static DynamicObject loadOwn(Long id) {
        if (id == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                new QFilter[]{new QFilter("id", "=", id), new QFilter("userid", "=", currentUserId())});
    }

    private static Map<String, Object> toMap(DynamicObject subscription) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        // enable is returned as a boolean, createtime as a Date, and userid and modifytime are
        // left out.
        map.put("id", subscription.getPkValue());
        map.put("indexId", subscription.getLong("agentindex"));
        map.put("indexName", subscription.getString("indexname"));
        map.put("orgId", subscription.getLong("org"));
        map.put("frequency", subscription.getString("frequency"));
        map.put("enable", "1".equals(subscription.getString("enable")));
        map.put("createtime", subscription.getDate("createtime"));
        return map;
    }

    private static Map<String, Object> result(boolean success, String message, Object data) {
        // LinkedHashMap keeps the keys in the order success, message, data.
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("success", success);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    private static long currentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    private static Long toLong(Object value) {
        // A null, empty or whitespace-only value gives null. Numbers are cut by longValue, so 12.7
        // becomes 12. Text is trimmed before Long.valueOf, so " 42 " becomes 42.
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
    }
}

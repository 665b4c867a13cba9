/*
 * Reads the chat history of the current user: the recent sessions (iba_chat_history), optionally
 * filtered by name, and the messages of one session (iba_chat_message) in order. The chat page and
 * the task-flow chat use it.
 */
package kd.macc.iba.diagnosis.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对话历史查询：会话存于 iba_chat_history（number 会话号、name、creator、createtime、modifytime），
 * 消息存于 iba_chat_message（session 会话号、seq、role、content、createtime）
 */
public class WorkflowDialogueHelper {

    /**
     * These entity names are shared with ChatHistoryHelper and IndexTaskWorkflowHelper, which read
     * and write the same sessions and messages.
     */
    public static final String HISTORY_ENTITY = "iba_chat_history";
    public static final String MESSAGE_ENTITY = "iba_chat_message";

    /** 最近会话条数 */
    private static final int RECENT_SIZE = 50;

    private WorkflowDialogueHelper() {
    }

    /**
     * 当前用户最近的会话，按修改时间倒序；name 不为空时按名称模糊过滤
     */
    public static List<Map<String, Object>> queryRecentChatHistory(String name) {
        // Only sessions that the current user created are listed.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        if (StringUtils.isNotEmpty(name)) {
            // A non-empty name becomes a contains match; for example, cost matches any session
            // name that has cost in it.
            filter = filter.and(new QFilter("name", "like", "%" + name + "%"));
        }
        // Rows come newest change first, at most RECENT_SIZE of them, so renaming a session or
        // chatting in it brings it back to the top.
        DynamicObjectCollection sessions = QueryServiceHelper.query(HISTORY_ENTITY, "number,name,createtime,modifytime",
                new QFilter[]{filter}, "modifytime desc", RECENT_SIZE);
        // Each row is copied into a map with the fixed key order number, name, createtime,
        // modifytime.
        List<Map<String, Object>> result = new ArrayList<>(sessions.size());
        for (DynamicObject session : sessions) {
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("number", session.getString("number"));
            item.put("name", session.getString("name"));
            item.put("createtime", session.getDate("createtime"));
            item.put("modifytime", session.getDate("modifytime"));
            result.add(item);
        }
        return result;
    }

    /**
     * 当前用户一个会话的消息，按顺序
     */
    public static List<Map<String, Object>> queryChatHistory(String number) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        // An empty number and a session the current user did not create both give an empty list,
        // the same result as a session with no messages.
        if (StringUtils.isEmpty(number) || !ChatHistoryHelper.isOwnSession(number)) {
            return result;
        }
        DynamicObjectCollection messages = QueryServiceHelper.query(MESSAGE_ENTITY, "seq,role,content,createtime",
                new QFilter[]{new QFilter("session", "=", number)}, "seq asc");
        for (DynamicObject message : messages) {
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("seq", message.getInt("seq"));
            item.put("role", message.getString("role"));
            item.put("content", message.getString("content"));
            item.put("createtime", message.getDate("createtime"));
            result.add(item);
        }
        return result;
    }
}

/*
 * Renames and deletes chat sessions for the chat page (DialogueFormPlugin); a user may change only
 * the sessions they created, and deleting a session also deletes its messages.
 */
package kd.macc.iba.diagnosis.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对话历史维护：只能改名、删除当前用户自己的会话
 */
public class ChatHistoryHelper {

    private ChatHistoryHelper() {
    }

    /**
     * Matches a session by its number and by the current user as creator, so every load, check and
     * delete built on this filter finds nothing for a session that another user created.
     */
    private static QFilter[] ownFilter(String number) {
        return new QFilter[]{new QFilter("number", "=", number),
                new QFilter("creator", "=", RequestContext.get().getCurrUserId())};
    }

    /**
     * Checks that the current user created the session; queryChatHistory and deleteHistory both
     * rely on it.
     */
    static boolean isOwnSession(String number) {
        return QueryServiceHelper.exists(WorkflowDialogueHelper.HISTORY_ENTITY, ownFilter(number));
    }

    /**
     * 会话改名
     *
     * @return 会话不存在时 false
     */
    public static boolean modifyHistory(String number, String name) {
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            return false;
        }
        DynamicObject session = BusinessDataServiceHelper.loadSingle(WorkflowDialogueHelper.HISTORY_ENTITY,
                "id,number,name,modifytime", ownFilter(number));
        // The result is null both when the number is unknown and when another user created the
        // session, so both cases return false.
        if (session == null) {
            return false;
        }
        session.set("name", name);
        // Touching modifytime moves the renamed session to the top of queryRecentChatHistory,
        // which sorts by it descending.
        session.set("modifytime", new Date());
        SaveServiceHelper.update(session);
        return true;
    }

    /**
     * 删除会话及其消息
     *
     * @return 会话不存在时 false
     */
    public static boolean deleteHistory(String number) {
        // Ownership is checked before anything is deleted, because the message delete below
        // filters only by session number.
        if (StringUtils.isEmpty(number) || !isOwnSession(number)) {
            return false;
        }
        DeleteServiceHelper.delete(WorkflowDialogueHelper.MESSAGE_ENTITY,
                new QFilter[]{new QFilter("session", "=", number)});
        // True only when the session row itself was removed; the number of deleted messages plays
        // no part in the result.
        return DeleteServiceHelper.delete(WorkflowDialogueHelper.HISTORY_ENTITY, ownFilter(number)) > 0;
    }
}

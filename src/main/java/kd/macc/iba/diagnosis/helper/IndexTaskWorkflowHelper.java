/*
 * Sends one turn of the index task-flow chat to the chat model, with the session's earlier messages
 * and the task-flow parameters, and records the question and the answer in the chat history.
 * A session that does not exist yet is created and named after the user's input.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import chatmodel.ChatModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 指标任务流对话：把用户输入与任务流入参发给对话服务，问答两条消息记入会话历史
 */
public class IndexTaskWorkflowHelper {

    private static final Log log = LogFactory.getLog(IndexTaskWorkflowHelper.class);

    /** 会话名称最大长度 */
    private static final int NAME_LENGTH = 25;

    private IndexTaskWorkflowHelper() {
    }

    /**
     * 发送一轮对话
     *
     * @param chatSessionId 会话号，会话不存在时新建（名称取用户输入）
     * @param inputParams   任务流入参（confirm、cancelmsg、paramConfirm、indexParam 等）
     * @param userInput     用户输入
     * @param processNumber 任务流编码，可为空
     * @param agentId       助手标识，可为空
     * @return 对话服务的回复
     */
    public static synchronized String chat(String chatSessionId, Map<String, String> inputParams, String userInput,
                                           String processNumber, String agentId) {
        // The session is loaded or created first. This throws for another user's session, and it
        // makes sure the session exists and belongs to the current user before queryChatHistory
        // checks ownership.
        DynamicObject session = getOrCreateSession(chatSessionId, userInput);
        List<Map<String, Object>> history = WorkflowDialogueHelper.queryChatHistory(chatSessionId);
        // Only role and content go to the model; seq and createtime are dropped. Earlier user
        // turns were stored as the JSON built below, so the model sees them in that form.
        List<Map<String, Object>> turns = new ArrayList<>(history.size());
        for (Map<String, Object> message : history) {
            Map<String, Object> turn = new LinkedHashMap<>(2);
            turn.put("role", message.get("role"));
            turn.put("content", message.get("content"));
            turns.add(turn);
        }
        String reply = ChatModel.reply(turns, userInput, inputParams);
        // The next pair is numbered from the message count. For example, with 4 stored messages
        // the user message gets seq 5 and the reply gets 6, and the log reports turn 4 / 2 + 1 =
        // 3. Because the method is static synchronized, two turns in one JVM cannot read the same
        // count.
        int seq = history.size();
        // The stored user message is a JSON object. It always holds input, and holds params,
        // process and agent only when they are given, e.g. {"input":"cost","process":"P1"}.
        Map<String, Object> userContent = new LinkedHashMap<>(4);
        userContent.put("input", userInput);
        if (inputParams != null && !inputParams.isEmpty()) {
            userContent.put("params", inputParams);
        }
        if (StringUtils.isNotEmpty(processNumber)) {
            userContent.put("process", processNumber);
        }
        if (StringUtils.isNotEmpty(agentId)) {
            userContent.put("agent", agentId);
        }
        Date now = new Date();
        // Question and answer are saved together and only after the model has replied, so a model
        // call that throws stores neither message (a new session is already saved by then). Both
        // messages carry the same timestamp.
        SaveServiceHelper.save(new DynamicObject[]{
                message(chatSessionId, seq + 1, "user", JSON.toJSONString(userContent), now),
                message(chatSessionId, seq + 2, "assistant", reply, now)});
        // Updating modifytime keeps the session at the top of the recent list.
        session.set("modifytime", now);
        SaveServiceHelper.update(session);
        log.info("<wf_cwzdfx>--chat session {} turn {} answered", chatSessionId, seq / 2 + 1);
        return reply;
    }

    private static DynamicObject getOrCreateSession(String chatSessionId, String userInput) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject session = BusinessDataServiceHelper.loadSingle(WorkflowDialogueHelper.HISTORY_ENTITY,
                "id,number,name,creator,createtime,modifytime", new QFilter[]{new QFilter("number", "=", chatSessionId)});
        if (session != null) {
            // When a session with this number already exists but another user created it, the turn
            // stops with an exception instead of adding to it.
            if (session.getLong("creator") != userId) {
                throw new IllegalStateException("chat session " + chatSessionId + " does not belong to current user");
            }
            return session;
        }
        session = BusinessDataServiceHelper.newDynamicObject(WorkflowDialogueHelper.HISTORY_ENTITY);
        // A new session is named after the trimmed input, cut to NAME_LENGTH characters, or after
        // its number when the input is empty. For example, a 40-character question keeps its first
        // 25 characters.
        String name = StringUtils.isEmpty(userInput) ? chatSessionId : userInput.trim();
        session.set("number", chatSessionId);
        session.set("name", name.length() > NAME_LENGTH ? name.substring(0, NAME_LENGTH) : name);
        session.set("creator", userId);
        session.set("createtime", new Date());
        session.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{session});
        // The session is read back by number after saving, so the caller gets the stored record
        // that chat later updates.
        return BusinessDataServiceHelper.loadSingle(WorkflowDialogueHelper.HISTORY_ENTITY,
                "id,number,name,creator,createtime,modifytime", new QFilter[]{new QFilter("number", "=", chatSessionId)});
    }

    /**
     * Builds an unsaved message row; the caller saves it.
     */
    private static DynamicObject message(String session, int seq, String role, String content, Date time) {
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject(WorkflowDialogueHelper.MESSAGE_ENTITY);
        message.set("session", session);
        message.set("seq", seq);
        message.set("role", role);
        message.set("content", content);
        message.set("createtime", time);
        return message;
    }
}

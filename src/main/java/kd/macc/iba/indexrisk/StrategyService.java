/*
 * A strategy that answers one kind of chat message: it handles a request of its type and returns
 * what the chat page is to show. StrategyFactory hands the strategies to DialogueFormPlugin.
 */
package kd.macc.iba.indexrisk;

import java.util.Map;

/**
 * 对话消息的处理策略：按消息类型取到的策略处理一次请求并返回要回给页面的结果。
 */
public interface StrategyService {

    /**
     * @param strategyType 策略（消息）类型
     * @param input 消息内容，可为空
     * @param otherInput 其他输入，如当前用户 userId
     * @return 回给页面的结果
     */
    Object execute(String strategyType, Object input, Map<String, Object> otherInput);
}

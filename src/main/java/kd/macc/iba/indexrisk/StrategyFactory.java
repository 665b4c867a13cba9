/*
 * Finds the chat-message strategy for a message type, for now only "indexrisk", and raises a
 * business error for an unknown type. DialogueFormPlugin uses it.
 */
package kd.macc.iba.indexrisk;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按类型取对话消息的处理策略。
 */
public class StrategyFactory {

    private static final Map<String, StrategyService> STRATEGIES = new HashMap<>(4);

    static {
        STRATEGIES.put(IndexRiskStrategy.TYPE, new IndexRiskStrategy());
    }

    private StrategyFactory() {
    }

    /**
     * @param strategyType 策略类型，如 "indexrisk"
     * @return 对应策略，未知类型抛出业务异常
     */
    public static StrategyService getStrategy(String strategyType) {
        StrategyService service = STRATEGIES.get(strategyType);
        if (service == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("不支持的策略类型：%s", "StrategyFactory_0", "macc-iba-common"), strategyType));
        }
        return service;
    }
}

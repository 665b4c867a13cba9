/*
 * Distributed cache of the index chat's session state (region "iba_index_chat").
 * IndexClearFormPlugin drops the session's state when the user cancels.
 */
package kd.macc.iba.diagnosis.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 指标对话会话状态的分布式缓存
 */
public class IndexRedis {

    private static final String REGION = "iba_index_chat";

    private IndexRedis() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static void remove(String key) {
        if (key != null) {
            cache().remove(key);
        }
    }
}

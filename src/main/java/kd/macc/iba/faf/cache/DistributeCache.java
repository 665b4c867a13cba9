/*
 * A region of the platform's distributed cache, holding text values by key (e.g. the status of a
 * data fetch task under "IBA|" + task id).
 */
package kd.macc.iba.faf.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class DistributeCache {

    /** Seconds a value is kept. */
    private static final int TIMEOUT_SECONDS = 7200;
    private static final Map<String, DistributeCache> CACHES = new ConcurrentHashMap<>();

    private final DistributeSessionlessCache cache;

    private DistributeCache(String module) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(module);
    }

    public static DistributeCache getCache(String module) {
        return CACHES.computeIfAbsent(module, DistributeCache::new);
    }

    public void put(String key, String value) {
        cache.put(key, value, TIMEOUT_SECONDS);
    }

    public String get(String key) {
        Object value = cache.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}

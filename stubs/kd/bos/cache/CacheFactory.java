// Stands in for the platform's CacheFactory: hands out the caches, all kept in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps every cache in this process: regions are made on first request and reused by name, with
 * null names sharing one region.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributeCaches.computeIfAbsent(region == null ? "" : region, r -> new DistributeSessionlessCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public LocalMemoryCache getLocalMemoryCache(String region) {
        return localCaches.computeIfAbsent(region == null ? "" : region, r -> new LocalMemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Empties every cache region (for the runner, between runs). */
    public void clearAll() {
        distributeCaches.clear();
        localCaches.clear();
    }
}

// Stands in for the platform's Algo: makes in-memory DataSets (builder or rows) and keeps cached DataSets by id.
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The cached DataSet of that id; AlgoException when it is unknown, removed or expired. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached == null || cached.isExpired()) {
            if (cached != null) {
                CACHE.remove(cacheId);
            }
            throw new AlgoException("Cached DataSet not found: " + cacheId);
        }
        return cached;
    }

    public static void removeCacheDataSet(String cacheId) {
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }

    static void putCache(CachedDataSet cached) {
        CACHE.put(cached.getCacheId(), cached);
    }

}

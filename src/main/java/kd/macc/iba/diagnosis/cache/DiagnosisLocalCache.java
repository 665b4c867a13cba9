/*
 * In-memory cache of this node for the intelligent diagnosis forms (region "iba_diagnosis"): the
 * diagnosis chart plug-ins read from it the data handed to them, and drop the entries they have
 * used.
 */
package kd.macc.iba.diagnosis.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * 智能诊断本地缓存（本节点内存）
 */
public class DiagnosisLocalCache {

    private static final String REGION = "iba_diagnosis";

    private DiagnosisLocalCache() {
    }

    private static LocalMemoryCache cache() {
        return CacheFactory.getCommonCacheFactory().getLocalMemoryCache(REGION);
    }

    public static Object getObject(String key) {
        if (key == null) {
            return null;
        }
        return cache().get(key);
    }

    public static void remove(String key) {
        if (key != null) {
            cache().remove(key);
        }
    }
}

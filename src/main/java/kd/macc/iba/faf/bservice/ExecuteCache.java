/*
 * Keeps the state of running executions by request id (the page id of the form that started
 * them), so that the form's progress bar can poll it.
 */
package kd.macc.iba.faf.bservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecuteCache {

    private static final Map<String, ExcuteCacheInfo> CACHE = new ConcurrentHashMap<>();

    private ExecuteCache() {
    }

    /**
     * The state under that id; a fresh, empty state when nothing runs under it.
     */
    public static ExcuteCacheInfo getCache(String requestId) {
        if (requestId == null) {
            return new ExcuteCacheInfo();
        }
        ExcuteCacheInfo info = CACHE.get(requestId);
        return info != null ? info : new ExcuteCacheInfo();
    }

    /**
     * Starts a new state under that id, dropping any earlier one.
     */
    public static ExcuteCacheInfo begin(String requestId) {
        ExcuteCacheInfo info = new ExcuteCacheInfo();
        CACHE.put(requestId, info);
        return info;
    }
}

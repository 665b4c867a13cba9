// Stands in for the platform's DistributeSessionlessCache: a cache region shared by everyone in this process, with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    /** Timeout in seconds used by put without one (the platform keeps such entries for a while). */
    private static final int DEFAULT_TIMEOUT = 3600;

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public void put(String key, Object value) {
        put(key, value, DEFAULT_TIMEOUT);
    }

    /** Keeps the value for timeoutSeconds; zero or less keeps it until removed. */
    public void put(String key, Object value, int timeoutSeconds) {
        if (value == null) {
            remove(key);
            return;
        }
        values.put(key, value);
        expireAfter(key, timeoutSeconds);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        if (key == null) {
            return null;
        }
        dropIfExpired(key);
        return (T) values.get(key);
    }

    public void remove(String... keys) {
        for (String key : keys) {
            values.remove(key);
            deadlines.remove(key);
        }
    }

    /** Sets how long an existing key stays; zero or less keeps it until removed. */
    private void expireAfter(String key, int timeoutSeconds) {
        if (timeoutSeconds > 0) {
            deadlines.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        } else {
            deadlines.remove(key);
        }
    }

    private void dropIfExpired(String key) {
        Long deadline = deadlines.get(key);
        if (deadline != null && deadline < System.currentTimeMillis()) {
            remove(key);
        }
    }
}

// Stands in for the platform's LocalMemoryCache: a cache region held in this process's memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    LocalMemoryCache() {
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return key == null ? null : (T) values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}

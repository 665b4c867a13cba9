// Stands in for the platform's AppCache: one shared cache per application, kept in this process.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, id -> new AppCache());
    }

    /** Empties every application's cache (for the runner, between runs). */
    public static void clearAll() {
        CACHES.clear();
    }

    /** Returns the value as the class asked for: kept as is when it is one, else converted from its text. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> clazz) {
        Object value = values.get(key);
        if (value == null || clazz.isInstance(value)) {
            return (T) value;
        }
        String text = String.valueOf(value);
        if (clazz == String.class) {
            return (T) text;
        }
        if (clazz == Integer.class) {
            return (T) Integer.valueOf(text);
        }
        if (clazz == Long.class) {
            return (T) Long.valueOf(text);
        }
        return com.alibaba.fastjson.JSON.parseObject(text, clazz);
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}

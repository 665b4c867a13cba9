/*
 * The application's shared cache (app "IBA"): values put under a key are read back by every page
 * of the application until replaced.
 */
package kd.macc.iba.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class AppCacheServiceHelper {

    public static final String APP_ID = "IBA";

    private AppCacheServiceHelper() {
    }

    private static IAppCache getCache() {
        return AppCache.get(APP_ID);
    }

    public static Object get(String key) {
        return getCache().get(key, Object.class);
    }

    public static <T> T get(String key, Class<T> clazz) {
        return getCache().get(key, clazz);
    }

    public static void put(String key, Object value) {
        getCache().put(key, value);
    }

    public static void remove(String key) {
        getCache().remove(key);
    }
}

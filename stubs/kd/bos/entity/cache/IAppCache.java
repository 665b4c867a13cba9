// Stands in for the platform's IAppCache: an application's shared cache.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> clazz);

    void put(String key, Object value);

    void remove(String key);
}

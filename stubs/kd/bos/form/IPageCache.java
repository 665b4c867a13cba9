// Stands in for the platform's IPageCache: string values a page keeps between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    Map<String, String> getAll();

    void saveChanges();
}

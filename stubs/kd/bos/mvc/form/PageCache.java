// Stands in for the platform's page cache: the string values of one page, in a map.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final String pageId;
    private final Map<String, String> values = new LinkedHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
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

    @Override
    public String getBigObject(String key) {
        return values.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public void saveChanges() {
        // Values are kept in memory at once: nothing is pending.
    }
}

// Stands in for the platform's LocaleString: a map language -> text; the current text is the zh_CN one.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        setLocaleValue(text);
    }

    public LocaleString(String lang, String text) {
        put(lang, text);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString result = new LocaleString();
        if (map != null) {
            result.putAll(map);
        }
        return result;
    }

    public String getLocaleValue() {
        String text = get(CURRENT_LANG);
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text;
    }

    public void setLocaleValue(String text) {
        put(CURRENT_LANG, text);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String text) {
        put("zh_CN", text);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    public void setLocaleValue_en(String text) {
        put("en_US", text);
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}

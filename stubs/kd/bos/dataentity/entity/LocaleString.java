// Stands in for the platform's LocaleString: a map language -> text; the current text is the zh_CN one.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        setLocaleValue(text);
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

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}

// Stands in for the platform's ControlAp: a control's layout (id, key, caption, look) and the description the client receives.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private String backColor;
    private String lock;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** What the client receives for this control; entries with no value are left out. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        put(control, "id", id == null ? key : id);
        put(control, "key", key);
        put(control, "type", getClass().getSimpleName());
        put(control, "name", name == null ? null : name.toString());
        put(control, "width", width == null ? null : width.toString());
        put(control, "backColor", backColor);
        put(control, "lock", lock);
        return control;
    }

    protected static void put(Map<String, Object> control, String key, Object value) {
        if (value != null) {
            control.put(key, value);
        }
    }
}

// Stands in for the platform's metadata Field: a field's design (key, name, must-input) and the editor control it gets at run time.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class Field {

    private String id;
    private String key;
    private LocaleString name;
    private boolean mustInput;
    private LocaleString lockedEmptyTip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public LocaleString getLockedEmptyTip() {
        return lockedEmptyTip;
    }

    public void setLockedEmptyTip(LocaleString lockedEmptyTip) {
        this.lockedEmptyTip = lockedEmptyTip;
    }

    /** The field type's name as the client knows it. */
    public String getType() {
        return "field";
    }

    /** A new editor control of this field's kind. */
    public Control createEditor() {
        return new FieldEdit();
    }

    /** The field's design as the client receives it. */
    public Map<String, Object> createEditorMeta() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", id);
        meta.put("key", key);
        meta.put("type", getType());
        meta.put("mustInput", mustInput);
        if (lockedEmptyTip != null) {
            meta.put("lockedEmptyTip", lockedEmptyTip.toString());
        }
        return meta;
    }
}

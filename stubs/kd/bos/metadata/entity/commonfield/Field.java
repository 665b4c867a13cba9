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

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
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

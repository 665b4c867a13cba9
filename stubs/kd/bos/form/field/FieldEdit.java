// Stands in for the platform's FieldEdit: the editor of one field (of the head or of an entry), with its caption and must-input states.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    protected String fieldKey;
    protected String entryKey;
    protected boolean mustInput;
    protected LocaleString caption;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
        if (key == null) {
            key = fieldKey;
        }
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        addAction("setMustInput " + key + " " + mustInput);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        addAction("setCaption " + key + " " + caption);
    }

    /** The detail button of the field; a form may replace it. click() also reaches it through detailClick(null). */
    public void detailClick(java.util.Map<String, Object> args) {
        click();
    }
}

// Stands in for the platform's TextField: a text field's design, edited by a TextEdit.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {

    @Override
    public String getType() {
        return "text";
    }

    @Override
    public Control createEditor() {
        return new TextEdit();
    }
}

// Stands in for the platform's FieldAp: a field's layout on a form, bound to its field design.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field field;
    private boolean fireUpdEvt;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** Its own description with the field's design under "field". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("fireUpdEvt", fireUpdEvt);
        if (field != null) {
            control.put("field", field.createEditorMeta());
        }
        return control;
    }

    /** The run-time editor of the field (by the field's kind), keyed by this layout's key. */
    public Control buildRuntimeControl() {
        Control control = field.createEditor();
        control.setKey(getKey());
        return control;
    }
}

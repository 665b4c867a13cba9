// Stands in for the platform's ComboField: a combo field's design with its choices, edited by a ComboEdit.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;

public class ComboField extends Field {

    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public String getType() {
        return "combo";
    }

    @Override
    public Control createEditor() {
        return new ComboEdit();
    }
}

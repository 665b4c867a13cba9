// Stands in for the platform's ComboEdit: the editor of a combo field, whose items a form may replace.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    protected List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ComboItem>() : new ArrayList<>(comboItems);
        addAction("setComboItems " + key + " " + this.comboItems);
    }
}

// Stands in for the platform's ComboProp: a single-choice field with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    /** The shown name of the item with that value (the value itself when no item has it). */
    public String getItemByName(Object value) {
        String key = value == null ? null : value.toString();
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(key)) {
                return item.getName() == null ? null : item.getName().toString();
            }
        }
        return key;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return "";
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        return value == null || value instanceof String ? value : value.toString();
    }

    @Override
    public Object clone() {
        ComboProp copy = (ComboProp) super.clone();
        copy.comboItems = new ArrayList<>(comboItems);
        return copy;
    }
}

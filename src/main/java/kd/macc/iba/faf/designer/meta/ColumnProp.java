/*
 * One column of a model's data table: its key (the field number in the table entity), its caption
 * and the property it is stored as. The model wrappers list their columns with it, and the table
 * entity's type is declared from them when the table is created or read.
 */
package kd.macc.iba.faf.designer.meta;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ColumnProp {

    private final String key;
    private final String caption;
    private final DynamicProperty property;

    public ColumnProp(String key, String caption, DynamicProperty property) {
        this.key = key;
        this.caption = caption;
        this.property = property;
        property.setName(key);
        property.setDisplayName(new LocaleString(caption));
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    /**
     * Declares the column on the table's type unless the type already knows it.
     */
    public void declareOn(DynamicObjectType type) {
        if (type.getProperty(key) == null) {
            DynamicProperty copy = (DynamicProperty) property.clone();
            copy.setParent(type);
            type.addProperty(copy);
        }
    }
}

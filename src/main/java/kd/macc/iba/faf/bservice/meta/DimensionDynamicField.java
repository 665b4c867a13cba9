/*
 * An entry column added at run time for one dimension (an iba_dimension record), keyed by the
 * dimension's number and captioned by its name: an enumeration dimension gets a combo of its
 * items, any other dimension a text column holding the member's number (or the value).
 */
package kd.macc.iba.faf.bservice.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

public class DimensionDynamicField {

    private final Dimension dimension;

    public DimensionDynamicField(DynamicObject dimension) {
        this.dimension = Dimension.create(dimension);
    }

    public String getKey() {
        return dimension.getNumber();
    }

    public LocaleString getCaption() {
        return new LocaleString(dimension.getName());
    }

    private boolean isCombo() {
        return FAFDimensionTypeEnum.DENUMS.eq(dimension.getDimensiontypeCode());
    }

    /**
     * The field's design.
     */
    public Field createField() {
        Field field;
        if (isCombo()) {
            ComboField comboField = new ComboField();
            List<ComboItem> items = new ArrayList<>();
            int seq = 0;
            for (ValueMapItem item : dimension.getComboItems()) {
                items.add(new ComboItem(seq++, item.getName(), item.getValue()));
            }
            comboField.setItems(items);
            field = comboField;
        } else {
            field = new TextField();
        }
        field.setKey(getKey());
        field.setName(getCaption());
        return field;
    }

    /**
     * The entry property that holds the column's values.
     */
    public DynamicProperty createProperty() {
        DynamicProperty property;
        if (isCombo()) {
            ComboProp comboProp = new ComboProp();
            comboProp.setComboItems(dimension.getComboItems());
            property = comboProp;
        } else {
            property = new TextProp();
        }
        property.setName(getKey());
        property.setDisplayName(getCaption());
        return property;
    }
}

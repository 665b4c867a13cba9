// Stands in for the platform's IntegerProp: an integer field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return 0;
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
        }
        return value == null ? 0 : value;
    }
}

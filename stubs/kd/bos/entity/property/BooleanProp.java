// Stands in for the platform's BooleanProp: a check-box field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return Boolean.FALSE;
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value == null || value instanceof Boolean) {
            return value == null ? Boolean.FALSE : value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}

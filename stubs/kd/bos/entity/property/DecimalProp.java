// Stands in for the platform's DecimalProp: a decimal field with its scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DecimalProp extends FieldProp {

    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value instanceof BigDecimal || value == null) {
            return value;
        }
        if (value instanceof Number || value instanceof String) {
            String text = value.toString().trim();
            return text.isEmpty() ? null : new BigDecimal(text);
        }
        return value;
    }
}

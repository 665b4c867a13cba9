// Stands in for the platform's LongProp: a long field (also the "id" of every entity and entry row).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return 0L;
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
        }
        if (value instanceof DynamicObject) {
            return convertValue(((DynamicObject) value).getPkValue(), owner);
        }
        return value == null ? 0L : value;
    }
}

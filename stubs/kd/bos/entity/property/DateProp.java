// Stands in for the platform's DateProp: a date field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DateProp extends FieldProp {

    public DateProp() {
        setPropertyType(Date.class);
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            String text = ((String) value).trim();
            try {
                if (text.length() <= 10) {
                    return java.sql.Date.valueOf(text);
                }
                return java.sql.Timestamp.valueOf(text.replace('T', ' '));
            } catch (IllegalArgumentException e) {
                return value;
            }
        }
        if (value instanceof String) {
            return null;
        }
        return value;
    }
}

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
            return new Date(java.sql.Date.valueOf((java.time.LocalDate) value).getTime());
        }
        if (value instanceof java.time.LocalDateTime) {
            return new Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) value).getTime());
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            String text = ((String) value).trim();
            try {
                if (text.length() <= 10) {
                    return new Date(java.sql.Date.valueOf(text).getTime());
                }
                return new Date(java.sql.Timestamp.valueOf(text.replace('T', ' ')).getTime());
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

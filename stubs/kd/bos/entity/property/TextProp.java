// Stands in for the platform's TextProp: a text field (a multi-language one stores an OrmLocaleValue).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class TextProp extends FieldProp {

    private boolean multiLang;

    public TextProp() {
        setPropertyType(String.class);
    }

    public void setMultiLang(boolean multiLang) {
        this.multiLang = multiLang;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return multiLang ? new OrmLocaleValue() : "";
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (multiLang) {
            if (value instanceof OrmLocaleValue) {
                return value;
            }
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof java.util.Map) {
                for (java.util.Map.Entry<?, ?> entry : ((java.util.Map<?, ?>) value).entrySet()) {
                    text.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : entry.getValue().toString());
                }
            } else if (value != null) {
                text.setLocaleValue(value.toString());
            }
            return text;
        }
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value.toString();
    }
}

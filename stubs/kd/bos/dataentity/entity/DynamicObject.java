// Stands in for the platform's DynamicObject: a data entity holding its values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase implements com.alibaba.fastjson.JSONAware {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dataEntityType;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private boolean fromDatabase;

    /** An untyped object: it accepts any property name. */
    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.dataEntityType = type == null ? new DynamicObjectType("") : type;
        for (IDataEntityProperty prop : this.dataEntityType.getProperties()) {
            if (prop instanceof DynamicProperty) {
                values.put(prop.getName(), ((DynamicProperty) prop).createDefaultValue(this));
            }
        }
    }

    @JSONField(serialize = false)
    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Its JSON form: the values by property name, a referenced object given by its pk. */
    @Override
    public String toJSONString() {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            plain.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return com.alibaba.fastjson.JSON.toJSONString(plain);
    }

    /** The names of the properties this object holds a value for. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        if (values.containsKey(name)) {
            return true;
        }
        if (dataEntityType.getProperties().containsKey(name)) {
            return true;
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            Object head = values.get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).containsProperty(name.substring(dot + 1));
            }
            IDataEntityProperty prop = dataEntityType.getProperties().get(name.substring(0, dot));
            return prop != null;
        }
        return false;
    }

    /** The value of a property; a dotted path goes through basedata objects ("org.id"). */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            if (head != null && "id".equals(rest)) {
                return head;
            }
            return null;
        }
        if (name.endsWith("_id")) {
            // a basedata property "x" also answers to "x_id" with the referenced pk (0 when empty)
            String ref = name.substring(0, name.length() - 3);
            Object head = values.get(ref);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).getPkValue();
            }
            if (head == null && dataEntityType != null
                    && dataEntityType.getProperties().get(ref) instanceof kd.bos.entity.property.BasedataProp) {
                return 0L;
            }
        }
        // A name the type does not know gives null in this stub, unlike the platform's
        // DynamicObject, which throws when asked for a property its type does not declare.
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty prop = dataEntityType.getProperty(name);
        if (prop != null) {
            value = prop.convertValue(value, this);
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        // Any name is stored here, declared or not, whereas the platform's DynamicObject throws
        // when set is given a property its type does not declare.
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            String text = value.toString().trim();
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        throw new ClassCastException(value.getClass().getName() + " cannot be cast to java.math.BigDecimal");
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDate) {
            return new Date(java.sql.Date.valueOf((java.time.LocalDate) value).getTime());
        }
        if (value instanceof java.time.LocalDateTime) {
            return new Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) value).getTime());
        }
        throw new ClassCastException(value.getClass().getName() + " cannot be cast to java.util.Date");
    }

    /** A basedata value; a value stored as a key is read from the store of the field's entity. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicProperty prop = dataEntityType.getProperty(name);
        if (prop != null) {
            DynamicObject resolved = prop.resolveReference(value);
            if (resolved != null) {
                return resolved;
            }
        }
        throw new ClassCastException(value.getClass().getName() + " cannot be cast to DynamicObject");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && !name.contains(".")) {
            DynamicObjectCollection rows = new DynamicObjectCollection(dataEntityType.getEntryItemType(name), this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(text).longValue();
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}

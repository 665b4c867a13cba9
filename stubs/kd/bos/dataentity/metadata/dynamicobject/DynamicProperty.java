// Stands in for the platform's DynamicProperty: a named property of a DynamicObjectType; subclasses give field types.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private LocaleString displayName;
    private Class<?> propertyType = Object.class;
    private DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Sets the value without conversion. */
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).getValues().put(name, value);
    }

    /** The value a new object holds for this property. */
    public Object createDefaultValue(DynamicObject owner) {
        return null;
    }

    /** Turns a value given to set() into the value this property stores. */
    public Object convertValue(Object value, DynamicObject owner) {
        return value;
    }

    /** For reference properties: the referenced object for a stored key, else null. */
    public DynamicObject resolveReference(Object key) {
        return null;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}

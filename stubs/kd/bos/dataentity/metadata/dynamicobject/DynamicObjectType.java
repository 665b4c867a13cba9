// Stands in for the platform's DynamicObjectType: an entity type, its name and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private LocaleString displayName;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name; an untyped type answers any name with a plain property. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty prop = properties.get(name);
        if (prop instanceof DynamicProperty) {
            return (DynamicProperty) prop;
        }
        if (prop == null && name != null && isUntyped()) {
            DynamicProperty plain = new DynamicProperty(name, Object.class);
            plain.setParent(this);
            return plain;
        }
        return null;
    }

    /** The declared property of that name, or null. */
    public DynamicProperty getDeclaredProperty(String name) {
        IDataEntityProperty prop = properties.get(name);
        return prop instanceof DynamicProperty ? (DynamicProperty) prop : null;
    }

    public void addProperty(DynamicProperty prop) {
        prop.setParent(this);
        properties.add(prop);
    }

    public void registerProperty(DynamicProperty prop) {
        addProperty(prop);
    }

    /** The primary key property ("id", a long). */
    public DynamicProperty getPrimaryKey() {
        DynamicProperty pk = getDeclaredProperty("id");
        return pk != null ? pk : new DynamicProperty("id", Long.class);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The row type of the collection property with that name (an untyped type when unknown). */
    public DynamicObjectType getEntryItemType(String name) {
        return new DynamicObjectType(name);
    }

    /** True when the type knows no properties, so its objects accept any property name. */
    public boolean isUntyped() {
        return properties.isEmpty();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty prop : properties) {
            DynamicProperty propCopy = (DynamicProperty) prop.clone();
            propCopy.setParent(copy);
            copy.properties.add(propCopy);
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}

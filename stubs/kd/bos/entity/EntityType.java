// Stands in for the platform's EntityType: an entity or entry type whose properties are fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** Its own properties by name (entries included, their fields not). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            fields.put(prop.getName(), prop);
        }
        return fields;
    }

    /** Its fields and those of its entries, at any depth, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                if (itemType instanceof EntityType) {
                    for (Map.Entry<String, IDataEntityProperty> entry : ((EntityType) itemType).getAllFields().entrySet()) {
                        if (!fields.containsKey(entry.getKey())) {
                            fields.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            } else {
                fields.put(prop.getName(), prop);
            }
        }
        return fields;
    }

    /** A property of this type or of one of its entries (a dotted "entry.field" too). */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        IDataEntityProperty prop = getProperties().get(name);
        if (prop != null) {
            return prop;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = getProperties().get(name.substring(0, dot));
            if (head instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) head).getDynamicCollectionItemPropertyType();
                if (itemType instanceof EntityType) {
                    return ((EntityType) itemType).findProperty(name.substring(dot + 1));
                }
            }
            return null;
        }
        for (IDataEntityProperty each : getProperties()) {
            if (each instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) each).getDynamicCollectionItemPropertyType();
                if (itemType instanceof EntityType) {
                    IDataEntityProperty found = ((EntityType) itemType).findProperty(name);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObjectType getEntryItemType(String name) {
        IDataEntityProperty prop = getProperties().get(name);
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).getDynamicCollectionItemPropertyType();
        }
        return super.getEntryItemType(name);
    }
}

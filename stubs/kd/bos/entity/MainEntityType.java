// Stands in for the platform's MainEntityType: the type of a bill or basedata entity, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** This type and its entry types at any depth, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collectEntries(this, entities);
        return entities;
    }

    private static void collectEntries(EntityType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                if (itemType instanceof EntityType) {
                    entities.put(prop.getName(), (EntityType) itemType);
                    collectEntries((EntityType) itemType, entities);
                }
            }
        }
    }

    /** Property indexes are looked up by name at each call, so there is nothing to rebuild. */
    public void createPropIndexsNoCache() {
    }
}

/*
 * Reads the field structure of a bill: which entry a field path (as the field picker returns it,
 * e.g. "entryentity.material.number") lies in.
 */
package kd.macc.iba.faf.bservice;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class EntityFieldTreeBuilderImpl {

    private final String entityNumber;

    public EntityFieldTreeBuilderImpl(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * The key of the entry the field lies in, or "" for a header field (or an unknown bill).
     */
    public String parseEntryEntity(String fieldPath) {
        if (StringUtils.isBlank(fieldPath) || StringUtils.isBlank(entityNumber)) {
            return "";
        }
        String first = fieldPath.contains(".") ? fieldPath.substring(0, fieldPath.indexOf('.')) : fieldPath;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (entityType == null) {
            return "";
        }
        IDataEntityProperty property = entityType.findProperty(first);
        if (property instanceof EntryProp) {
            return first;
        }
        if (property == null) {
            // A field named without its entry: look for the entry that holds it.
            for (IDataEntityProperty prop : entityType.getProperties()) {
                if (prop instanceof EntryProp
                        && ((EntryProp) prop)._collectionItemPropertyType.getProperties().get(first) != null) {
                    return prop.getName();
                }
            }
        }
        return "";
    }
}

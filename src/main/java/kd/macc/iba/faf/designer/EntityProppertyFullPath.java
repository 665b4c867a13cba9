/*
 * A dotted path from a field of an entity to a property of the record it references, such as
 * "index_pk.name": its full name, its caption ("Index.Name") and the property at its end, taken
 * from the referenced entity's type.
 */
package kd.macc.iba.faf.designer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class EntityProppertyFullPath {

    private final IDataEntityProperty fieldProperty;
    private final String fieldKey;
    private final IDataEntityProperty property;

    public EntityProppertyFullPath(MainEntityType entityType, String fieldKey, String refName) {
        this.fieldKey = fieldKey;
        this.fieldProperty = entityType.getProperty(fieldKey);
        IDataEntityProperty end = null;
        if (fieldProperty instanceof BasedataProp) {
            String baseEntity = ((BasedataProp) fieldProperty).getBaseEntityId();
            if (baseEntity != null) {
                end = EntityMetadataCache.getDataEntityType(baseEntity).getProperty(refName);
            }
        }
        if (end == null) {
            DynamicProperty plain = "id".equals(refName) ? new LongProp() : new TextProp();
            plain.setName(refName);
            plain.setDisplayName(new LocaleString(refName));
            end = plain;
        }
        this.property = end;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    /**
     * The dotted path, e.g. "index_pk.name".
     */
    public String getName() {
        return fieldKey + "." + property.getName();
    }

    /**
     * The field's caption and the end property's caption, joined by a dot.
     */
    public LocaleString getDisplayName() {
        String head = fieldProperty == null || fieldProperty.getDisplayName() == null ? fieldKey : fieldProperty.getDisplayName().toString();
        String tail = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
        return new LocaleString(head + "." + tail);
    }
}

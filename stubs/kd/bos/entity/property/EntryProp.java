// Stands in for the platform's EntryProp: an entry (a collection of rows of its item type).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        this();
        setName(name);
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(_collectionItemPropertyType, owner);
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value == null) {
            return new DynamicObjectCollection(_collectionItemPropertyType, owner);
        }
        return value;
    }

    @Override
    public Object clone() {
        EntryProp copy = (EntryProp) super.clone();
        if (_collectionItemPropertyType != null) {
            try {
                copy._collectionItemPropertyType = (DynamicObjectType) _collectionItemPropertyType.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }
}

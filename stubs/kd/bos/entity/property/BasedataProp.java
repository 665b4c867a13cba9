// Stands in for the platform's BasedataProp: a field referring to one row of a basedata entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObject resolveReference(Object key) {
        return ORM.referenceOf(baseEntityId, key);
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (ORM.isEmptyKey(value)) {
            return null;
        }
        return resolveReference(value);
    }
}

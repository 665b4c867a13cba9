// Stands in for the platform's BusinessDataWriter: writes objects of a type into the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BusinessDataWriter {

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        DynamicObject[] array = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            array[i] = (DynamicObject) objects[i];
        }
        return ORM.save(array);
    }
}

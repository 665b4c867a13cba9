// Stands in for the platform's SaveServiceHelper: writes objects into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        ORM.save(objects);
        return objects;
    }

    public static Object[] save(DynamicObject[] objects, OperateOption option) {
        return save(objects);
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        DynamicObject[] array = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            array[i] = (DynamicObject) objects[i];
        }
        return save(array);
    }

    public static void update(DynamicObject[] objects) {
        ORM.save(objects);
    }

    public static void update(DynamicObject object) {
        ORM.save(new DynamicObject[]{object});
    }

    public static void update(DynamicObject[] objects, OperateOption option) {
        ORM.save(objects);
    }
}

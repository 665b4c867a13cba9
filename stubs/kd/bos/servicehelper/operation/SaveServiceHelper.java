// Stands in for the platform's SaveServiceHelper: writes objects into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        ORM.save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        ORM.save(objects);
    }

    public static void update(DynamicObject object) {
        ORM.save(new DynamicObject[]{object});
    }
}

// Stands in for the platform's BusinessDataServiceHelper: loads and creates business objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Every selectProperties argument is ignored in this stub, so loaded objects carry all their
 * fields, whereas the platform loads only the properties listed.
 */
public class BusinessDataServiceHelper {

    /** A new object of the entity, its key 0 until it is saved. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        if (obj.getPkValue() == null) {
            obj.set("id", 0L);
        }
        return obj;
    }

    // ---- load ----

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = ORM.loadOne(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        return ORM.select(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORM.loadOne(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return ORM.loadOne(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(ORM.select(entityName, filters, null, 1));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(ORM.select(entityName, filters, null, 1));
    }

    // ---- cached loads: the store is in memory, so they read it as the loads do ----

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(load(pks, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return toMap(load(type.getName(), null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return toMap(load(entityName, selectProperties, filters, orderBy));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objects) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}

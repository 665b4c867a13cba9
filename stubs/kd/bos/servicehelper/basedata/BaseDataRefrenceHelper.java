// Stands in for the platform's BaseDataRefrenceHelper: finds the rows of the store that refer to a basedata row.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityNumber, Object pk) {
        return !getAllRefs(entityNumber, pk).isEmpty();
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entityNumber, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (Object[] found : ORM.findReferences(entityNumber, pk)) {
            refs.add(new BaseDataRefenceKey((String) found[0], (String) found[1], found[2]));
        }
        return refs;
    }

    public static List<BaseDataRefenceKey> getAllRefs(DynamicObjectType type, Object pk) {
        return getAllRefs(type.getName(), pk);
    }
}

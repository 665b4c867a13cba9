/*
 * The measures (iba_measure) of analysis systems.
 */
package kd.macc.iba.faf.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class FAFMeasureHelper {

    public static final String ENTITY = "iba_measure";

    private FAFMeasureHelper() {
    }

    /**
     * The measures of those systems that the user added (the default measures left out).
     */
    public static DynamicObjectCollection queryMeasureByAnaSystem(Object[] anaSystemIds) {
        // isdefault is queried only for the filter below, which uses the same default test as
        // dimensions (true, "1" or "true").
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,number,system,isdefault",
                new QFilter[]{new QFilter("system", "in", anaSystemIds)});
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            if (!FAFDimensionHelper.isDefault(row.get("isdefault"))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Deletes every measure of those systems; the number deleted.
     */
    public static int deleteMeasureByAnaSystemIds(Object[] anaSystemIds) {
        List<Object> ids = new ArrayList<>();
        // Ids are collected first and then deleted by id; when a system has no measures, 0 is
        // returned without a delete call.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("system", "in", anaSystemIds)})) {
            ids.add(row.get("id"));
        }
        return ids.isEmpty() ? 0 : DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }
}

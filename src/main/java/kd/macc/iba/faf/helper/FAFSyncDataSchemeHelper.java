/*
 * Data sync schemes (iba_syncdataschema, whose "model" is the analysis system and "analysismodel"
 * the model they fill) and the sync tasks they run.
 */
package kd.macc.iba.faf.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFSyncDataSchemeHelper {

    public static final String ENTITY = "iba_syncdataschema";
    public static final String TASK_ENTITY = "iba_taskmanagement";

    private FAFSyncDataSchemeHelper() {
    }

    /**
     * The values the scheme list filters on, of the schemes the filters select: under
     * "analysismodel" each model as "id,name", in scheme order, once.
     */
    public static Map<String, LinkedHashSet<String>> queryCommonFilter(QFilter[] filters) {
        Map<String, LinkedHashSet<String>> map = new HashMap<>(2);
        LinkedHashSet<String> models = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,analysismodel.id,analysismodel.name", filters, "id")) {
            Object modelId = row.get("analysismodel.id");
            if (modelId != null && !"0".equals(String.valueOf(modelId))) {
                models.add(modelId + "," + row.getString("analysismodel.name"));
            }
        }
        map.put("analysismodel", models);
        return map;
    }

    /**
     * How many rows the sync task of that id fetched.
     */
    public static long getFetchDataCount(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(TASK_ENTITY, "id,fetchcount", new QFilter[]{new QFilter("id", "=", taskId)});
        return task == null ? 0L : task.getLong("fetchcount");
    }
}

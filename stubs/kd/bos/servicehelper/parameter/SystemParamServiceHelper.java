// Stands in for the platform's SystemParamServiceHelper: application parameters kept in the store (bos_appparameter).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * One row of "bos_appparameter" per application and org: fields appid, org and params (a map of
 * parameter name -> value).
 */
public class SystemParamServiceHelper {

    static final String ENTITY = "bos_appparameter";

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        DynamicObject row = find(param);
        Map<String, Object> values = new LinkedHashMap<>();
        if (row != null) {
            Object params = row.get("params");
            if (params instanceof DynamicObject) {
                values.putAll(((DynamicObject) params).getValues());
            } else if (params instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                    values.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        }
        return values;
    }

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        return loadAppParameterFromCache(param).get(name);
    }

    public static ParamOperationResult saveAppParameter(AppParam param, Map<String, Object> values) {
        DynamicObject row = find(param);
        if (row == null) {
            row = new DynamicObject(new DynamicObjectType(ENTITY));
            row.set("appid", param.getAppId());
            row.set("org", param.getOrgId() == null ? 0L : param.getOrgId());
        }
        row.set("params", new LinkedHashMap<>(values));
        ORM.save(new DynamicObject[]{row});
        // Returns success with no message on every call, even if nothing was checked; the
        // platform's SystemParamServiceHelper may report a failed save, which this stub never
        // does.
        return new ParamOperationResult(true, null);
    }

    private static DynamicObject find(AppParam param) {
        QFilter filter = new QFilter("appid", "=", param.getAppId());
        List<DynamicObject> rows = ORM.select(ENTITY, filter.toArray(), null, -1);
        long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
        for (DynamicObject row : rows) {
            if (row.getLong("org") == orgId) {
                return row;
            }
        }
        return null;
    }
}

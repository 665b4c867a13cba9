// Stands in for the platform's DispatchServiceHelper: calls a business service of this project by name, in process; the Qing subject service answers from the entity metadata.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    /**
     * Finds the service class kd.{cloud}.{app}.service.{serviceName}(Impl) (or
     * kd.{cloud}.{app}.mservice...), creates it and calls the method whose name and argument count
     * match.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String[] packages = {"kd." + cloudId + "." + appId + ".service.", "kd." + cloudId + "." + appId + ".mservice.",
            "kd." + cloudId + "." + appId + ".servicehelper.", "kd." + cloudId + "." + appId + ".bservice."};
        for (String pkg : packages) {
            for (String suffix : new String[]{"Impl", ""}) {
                Class<?> type;
                try {
                    type = Class.forName(pkg + serviceName + suffix);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                if (type.isInterface()) {
                    continue;
                }
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                        try {
                            Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
                                    : type.getDeclaredConstructor().newInstance();
                            return method.invoke(target, args);
                        } catch (ReflectiveOperationException e) {
                            Throwable cause = e.getCause() != null ? e.getCause() : e;
                            if (cause instanceof RuntimeException) {
                                throw (RuntimeException) cause;
                            }
                            throw new IllegalStateException(cause);
                        }
                    }
                }
            }
        }
        if ("qing".equals(appId) && "QingSubjectService".equals(serviceName) && "loadSubjectMeta".equals(methodName)) {
            return loadSubjectMeta(String.valueOf(args[0]));
        }
        throw new IllegalStateException("no service " + cloudId + "." + appId + "." + serviceName + "." + methodName);
    }

    /**
     * The Qing subject service's answer {"data": [{name, displayName, parentName}]}: the subject (a
     * qing_subject row: id, name, entity) analyses the entity it names, whose tables are that entity
     * and its entries, each entry naming the table it hangs on; null when there is no such subject.
     */
    private static String loadSubjectMeta(String paramJson) {
        Object themeId = JSON.parseObject(paramJson).get("themeId");
        DynamicObject subject = QueryServiceHelper.queryOne("qing_subject", "id,entity",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(themeId)))});
        if (subject == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(subject.getString("entity"));
        JSONArray data = new JSONArray();
        for (Map.Entry<String, EntityType> table : type.getAllEntities().entrySet()) {
            EntityType entity = table.getValue();
            JSONObject item = new JSONObject(true);
            item.put("name", table.getKey());
            item.put("displayName", entity.getDisplayName() == null ? table.getKey() : entity.getDisplayName().toString());
            if (entity != type) {
                item.put("parentName", entity.getParent().getName());
            }
            data.add(item);
        }
        JSONObject meta = new JSONObject();
        meta.put("data", data);
        return meta.toJSONString();
    }
}

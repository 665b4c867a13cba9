// Stands in for the platform's DispatchServiceHelper: calls a business service of this project by name, in process.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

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
        throw new IllegalStateException("no service " + cloudId + "." + appId + "." + serviceName + "." + methodName);
    }
}

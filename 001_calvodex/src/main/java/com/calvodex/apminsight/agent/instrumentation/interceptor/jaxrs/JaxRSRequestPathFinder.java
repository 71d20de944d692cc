package com.calvodex.apminsight.agent.instrumentation.interceptor.jaxrs;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the path and the HTTP method of a JAX-RS resource method from its javax or jakarta
 * annotations: the class's Path joined to the method's Path, and the verb of the method's
 * annotation that carries HttpMethod (GET, POST, ... or one of the application's own).
 */
public class JaxRSRequestPathFinder {
    private final Map<String, String[]> httpInfos = new ConcurrentHashMap<String, String[]>();

    /**
     * Returns {path, httpMethod}, either null when not found. The resource class is searched from
     * the runtime class of thisObj up, so that subclasses made by containers (proxies) are served.
     */
    public String[] getHttpInfo(String className, String methodName, Object thisObj) {
        String key = thisObj.getClass().getName() + '.' + methodName;
        String[] info = httpInfos.get(key);
        if (info != null) {
            return info;
        }
        info = new String[2];
        try {
            String classPath = null;
            String methodPath = null;
            for (Class<?> c = thisObj.getClass(); c != null; c = c.getSuperclass()) {
                classPath = classPath != null ? classPath : value(c.getAnnotations(), "Path");
                for (Method method : c.getDeclaredMethods()) {
                    // The first method of that name with a Path or a verb is the resource method.
                    if (info[1] == null && methodPath == null && method.getName().equals(methodName)) {
                        methodPath = value(method.getAnnotations(), "Path");
                        for (Annotation annotation : method.getAnnotations()) {
                            info[1] = info[1] != null ? info[1] : value(annotation.annotationType().getAnnotations(), "HttpMethod");
                        }
                    }
                }
            }
            info[0] = join(classPath, methodPath);
            httpInfos.put(key, info);
        } catch (Exception e) {
            JavaAgent.logger.warn("[JAX-RS] Unable to find the path of {}.{}: {}", className, methodName, e.toString());
        }
        return info;
    }

    private static String value(Annotation[] annotations, String name) throws Exception {
        for (Annotation annotation : annotations) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (type.getName().equals("javax.ws.rs." + name) || type.getName().equals("jakarta.ws.rs." + name)) {
                return (String) type.getMethod("value").invoke(annotation);
            }
        }
        return null;
    }

    /**
     * Joins with exactly one slash: "/api/" and "/users" give "/api/users".
     */
    private static String join(String base, String part) {
        if (base == null || part == null) {
            return base == null ? part : base;
        }
        return base.replaceAll("/+$", "") + '/' + part.replaceAll("^/+", "");
    }
}

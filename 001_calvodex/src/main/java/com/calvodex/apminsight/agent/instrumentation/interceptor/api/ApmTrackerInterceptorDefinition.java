package com.calvodex.apminsight.agent.instrumentation.interceptor.api;

import com.calvodex.apminsight.agent.JavaAgentAPIHandler;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Tracks the methods annotated @ApmTracker, and every method of a type annotated so, as steps of
 * the running transaction, named and reported as the annotation's name and component say.
 */
public class ApmTrackerInterceptorDefinition extends AnnotationInterceptorDefinition {

    static final String ROOT_TRACKER = "Lcom/calvodex/apminsight/agent/api/ApmRootTracker;";

    public ApmTrackerInterceptorDefinition() {
        this(ApmTrackerInterceptorDefinition.class.getName(), "Lcom/calvodex/apminsight/agent/api/ApmTracker;");
    }

    protected ApmTrackerInterceptorDefinition(String pointcutName, String annotationDesc) {
        super(pointcutName, new AnyAnnotationMatcher(new AnnotationMatcher(annotationDesc)));
    }

    /**
     * A method's own annotation comes first; a method that is a root tracker is left to
     * ApmRootTrackerInterceptorDefinition.
     */
    @Override
    public String getMatchedAnnotation(List<String> classAnnotations, List<String> methodAnnotations) {
        if (methodAnnotations != null && methodAnnotations.contains(ROOT_TRACKER)) {
            return null;
        }
        String match = firstMatch(methodAnnotations);
        return match != null ? match : firstMatch(classAnnotations);
    }

    /**
     * The annotation's values are read from the method (or its class) by reflection; without them
     * the defaults apply. An @ApmRootTracker method opens a background transaction named txnName.
     */
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotation) {
        if (methodName.indexOf('$') >= 0) {
            return null; // lambda bodies and accessors of an annotated type
        }
        Annotation apm = findAnnotation(className, methodName, thisObj, args == null ? 0 : args.length, annotation);
        BasicPointcutProperties pointcut = JavaAgentAPIHandler.pointcut(className, methodName, value(apm, "name"), value(apm, "component"));
        if (!ROOT_TRACKER.equals(annotation)) {
            return new DefaultTracker(pointcut, thisObj, args);
        }
        CustomAPITracker root = new CustomAPITracker(pointcut, thisObj, args);
        root.setCustomSequenceName(value(apm, "txnName"));
        return root;
    }

    /**
     * The annotation of the given descriptor on the woven method (found by name and argument
     * count), else on its class; null when there is none or the class cannot be reached.
     */
    private static Annotation findAnnotation(String className, String methodName, Object thisObj, int argCount, String annotationDesc) {
        String type = annotationDesc.substring(1, annotationDesc.length() - 1).replace('/', '.');
        String name = className.replace('/', '.');
        try {
            Class<?> clazz = thisObj != null ? thisObj.getClass() : Class.forName(name, false, Thread.currentThread().getContextClassLoader());
            while (clazz != null && !clazz.getName().equals(name)) {
                clazz = clazz.getSuperclass();
            }
            if (clazz == null) {
                return null;
            }
            for (Method method : clazz.getDeclaredMethods()) {
                Annotation found = method.getName().equals(methodName) && method.getParameterTypes().length == argCount ? ofType(method.getAnnotations(), type) : null;
                if (found != null) {
                    return found;
                }
            }
            return ofType(clazz.getAnnotations(), type);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Compared by name, so that a copy of the API loaded by the application is found too.
     */
    private static Annotation ofType(Annotation[] annotations, String type) {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().getName().equals(type)) {
                return annotation;
            }
        }
        return null;
    }

    private static String value(Annotation annotation, String member) {
        try {
            return annotation == null ? null : (String) annotation.annotationType().getMethod(member).invoke(annotation);
        } catch (Exception e) {
            return null;
        }
    }
}

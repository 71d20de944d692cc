/*
 * Annotation-driven timing of JAX-WS endpoints: a class-level match takes priority over a
 * method-level one, and compiler-generated lambda bodies inside matched classes get no tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.jaxws;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.List;

/**
 * Times the operations of JAX-WS web services (javax or jakarta): every method of a class marked
 * WebService, and methods marked WebMethod.
 */
public class JaxWSInterceptorDefinition extends AnnotationInterceptorDefinition {

    public JaxWSInterceptorDefinition() {
        // The one pattern covers both namespaces and both annotations, matching for example
        // Ljavax/jws/WebService; and Ljakarta/jws/WebMethod;.
        super(JaxWSInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(new AnnotationMatcher("/Ljava(x|karta)/jws/Web(Service|Method);/")));
    }

    @Override
    public String getMatchedAnnotation(List<String> classAnnotations, List<String> methodAnnotations) {
        String classMatch = firstMatch(classAnnotations);
        // The class's annotations are checked first, so in a WebService class a method that also
        // carries WebMethod reports the class annotation.
        return classMatch != null ? classMatch : firstMatch(methodAnnotations);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotation) {
        // Methods named lambda$... hold lambda bodies of a matched class and get no tracker; every
        // other method takes the inherited tracker.
        return methodName.startsWith("lambda$") ? null : super.getTracker(className, methodName, thisObj, args, annotation);
    }
}

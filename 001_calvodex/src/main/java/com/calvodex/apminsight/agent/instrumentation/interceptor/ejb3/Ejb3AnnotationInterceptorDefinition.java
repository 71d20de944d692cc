package com.calvodex.apminsight.agent.instrumentation.interceptor.ejb3;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.List;

/**
 * Times the methods of EJB 3 beans (javax or jakarta): every method of a class marked Stateless,
 * Stateful, Singleton or MessageDriven.
 */
public class Ejb3AnnotationInterceptorDefinition extends AnnotationInterceptorDefinition {

    public Ejb3AnnotationInterceptorDefinition() {
        super(Ejb3AnnotationInterceptorDefinition.class.getName(),
                new AnyAnnotationMatcher(new AnnotationMatcher("/Ljava(x|karta)/ejb/(Stateless|Stateful|Singleton|MessageDriven);/")));
    }

    /**
     * The bean's class annotation alone selects all its methods.
     */
    @Override
    public String getMatchedAnnotation(List<String> classAnnotations, List<String> methodAnnotations) {
        return firstMatch(classAnnotations);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotation) {
        return methodName.startsWith("lambda$") ? null : super.getTracker(className, methodName, thisObj, args, annotation);
    }
}

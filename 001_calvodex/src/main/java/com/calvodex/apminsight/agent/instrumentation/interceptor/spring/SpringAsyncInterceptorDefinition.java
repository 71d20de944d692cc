package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;

import java.util.List;

/**
 * Tracks Spring @Async methods (or all methods of an @Async type) on the executor's thread. Spring
 * submits those returning a CompletableFuture through CompletableFuture.supplyAsync, which joins
 * the work to the calling transaction (JavaAsyncSupplyRunInterceptorDefinition), and the method is
 * a step of it; the others run with no transaction on that thread and become a background one.
 */
public class SpringAsyncInterceptorDefinition extends AnnotationInterceptorDefinition {

    public SpringAsyncInterceptorDefinition() {
        super(SpringAsyncInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(new AnnotationMatcher("Lorg/springframework/scheduling/annotation/Async;")));
    }

    @Override
    public String getMatchedAnnotation(List<String> classAnnotations, List<String> methodAnnotations) {
        String match = firstMatch(methodAnnotations);
        return match != null ? match : firstMatch(classAnnotations);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotation) {
        if (methodName.indexOf('$') >= 0) {
            return null;
        }
        BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
        return SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction() ? new DefaultTracker(pointcut, thisObj, args) : new CustomAPITracker(pointcut, thisObj, args);
    }
}

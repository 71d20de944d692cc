package com.calvodex.apminsight.agent.instrumentation.interceptor.api;

import java.util.List;

/**
 * Methods annotated @ApmRootTracker(txnName) open a background transaction named txnName (inside
 * a running transaction they are a step of it); see ApmTrackerInterceptorDefinition.getTracker.
 */
public class ApmRootTrackerInterceptorDefinition extends ApmTrackerInterceptorDefinition {

    public ApmRootTrackerInterceptorDefinition() {
        super(ApmRootTrackerInterceptorDefinition.class.getName(), ROOT_TRACKER);
    }

    @Override
    public String getMatchedAnnotation(List<String> classAnnotations, List<String> methodAnnotations) {
        return firstMatch(methodAnnotations);
    }
}

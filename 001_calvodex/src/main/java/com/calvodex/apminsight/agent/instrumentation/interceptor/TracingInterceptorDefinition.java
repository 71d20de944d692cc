package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * The usual base of definitions: by default each matched call becomes a DefaultTracker, a method
 * level entry of the transaction it runs in (outside a transaction SequenceSpace drops it).
 * Subclasses override getTracker to build their own trackers or return null.
 */
public class TracingInterceptorDefinition extends InterceptorDefinition {

    public TracingInterceptorDefinition(String pointcutName, ClassTypeMatcher classMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        super(pointcutName, classMatcher, excludeMethodMatcher, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

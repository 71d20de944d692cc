/*
 * Builds a definition from explicit class and method matchers plus a component. On each matched
 * call it chooses the tracker kind by whether the current thread already runs a transaction.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.custom;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;

/**
 * A definition from instrumentation.conf, the collector's custom instrumentation or on-demand
 * registration. Inside a transaction a call is a method tracker reporting as the given component;
 * outside one it starts a background transaction.
 */
public class CustomInterceptorDefinition extends InterceptorDefinition {
    /**
     * Set once and copied into every call's BasicPointcutProperties. It is also appended to
     * toString, so two definitions that differ only by component print differently.
     */
    private final Component component;

    public CustomInterceptorDefinition(String pointcutName, ClassMatcher classMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher, Component component) {
        super(pointcutName, classMatcher, excludeMethodMatcher, includeMethodMatcher);
        this.component = component;
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        BasicPointcutProperties properties = new BasicPointcutProperties(className, methodName, component);
        // Both branches get the same properties. Only the transaction state chooses between a
        // nested step (DefaultTracker) and a new root (CustomAPITracker).
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return new DefaultTracker(properties, thisObj, args);
        }
        return new CustomAPITracker(properties, thisObj, args);
    }

    @Override
    public String toString() {
        return super.toString() + ' ' + component;
    }
}

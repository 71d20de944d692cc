package com.calvodex.apminsight.agent.instrumentation.interceptor.internal;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;

/**
 * Runnable jobs of an in-house job scheduler: run() of any type whose name ends in "RunnableJob"
 * (in any package) and of its subtypes is a background transaction named after the job's class.
 */
public class ZohoRunnableJobInterceptorDefinition extends TracingInterceptorDefinition {

    public ZohoRunnableJobInterceptorDefinition() {
        super(ZohoRunnableJobInterceptorDefinition.class.getName(), new ClassTypeMatcher("/.*RunnableJob/"), null, new MethodMatcher("run", "()V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        return new CustomAPITracker(new BasicPointcutProperties(thisObj == null ? className : thisObj.getClass().getName().replace('.', '/'), methodName), thisObj, args);
    }
}

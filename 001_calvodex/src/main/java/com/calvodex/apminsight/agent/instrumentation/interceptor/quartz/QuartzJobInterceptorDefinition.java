package com.calvodex.apminsight.agent.instrumentation.interceptor.quartz;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;

/**
 * Each run of a Quartz job (Job.execute) is a background transaction named after the job's own
 * class, e.g. "NightlyReportJob.execute", also when execute is inherited from a base class.
 */
public class QuartzJobInterceptorDefinition extends TracingInterceptorDefinition {

    public QuartzJobInterceptorDefinition() {
        super(QuartzJobInterceptorDefinition.class.getName(), new InterfaceTypeMatcher("org/quartz/Job"), null,
                new MethodMatcher("execute", "(Lorg/quartz/JobExecutionContext;)V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        return new CustomAPITracker(new BasicPointcutProperties(thisObj == null ? className : thisObj.getClass().getName().replace('.', '/'), methodName), thisObj, args);
    }
}

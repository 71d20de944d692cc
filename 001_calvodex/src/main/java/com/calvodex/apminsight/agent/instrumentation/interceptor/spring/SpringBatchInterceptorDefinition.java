/*
 * Instruments any implementation of the Spring Batch Job or Step interfaces and gives each matched
 * execute call a CustomAPITracker. The pointcut and the sequence name both come from the
 * receiver's own getName(). Jobs and steps take the same path here; nothing in this class tells
 * them apart.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.JavaAgentAPIHandler;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;

/**
 * Each Spring Batch job execution (Job.execute) is a background transaction named after the job,
 * and each of its steps (Step.execute) a step of it named after the step.
 */
public class SpringBatchInterceptorDefinition extends TracingInterceptorDefinition {

    public SpringBatchInterceptorDefinition() {
        // Both descriptors go into one matcher, so a matched class is instrumented for whichever
        // execute signature it declares. A class that implements both interfaces gets both.
        super(SpringBatchInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("org/springframework/batch/core/Job"),
                        new InterfaceTypeMatcher("org/springframework/batch/core/Step")),
                null,
                new ManyMethodMatcher(new MethodMatcher("execute", new String[]{
                        "(Lorg/springframework/batch/core/JobExecution;)V",
                        "(Lorg/springframework/batch/core/StepExecution;)V"})));
    }

    /**
     * Job and Step both name themselves through getName().
     */
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        String name;
        try {
            // The lookup runs on the runtime class through public getMethod. A getName that is
            // missing, not public or throwing ends in the catch, and so does a result that is not
            // a String (ClassCastException).
            name = (String) thisObj.getClass().getMethod("getName").invoke(thisObj);
        } catch (Exception e) {
            // On a failure the tracker is still built. The null name is passed to both the
            // pointcut and the custom sequence name.
            name = null;
        }
        CustomAPITracker tracker = new CustomAPITracker(JavaAgentAPIHandler.pointcut(className, methodName, name, null), thisObj, args);
        // The tracker is reported under the job's or step's own name, e.g. "importJob", and not
        // only under the intercepted class and execute.
        tracker.setCustomSequenceName(name);
        return tracker;
    }
}

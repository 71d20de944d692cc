package com.calvodex.apminsight.agent.instrumentation.interceptor.async;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Ends the async call that waits on a CompletableFuture (a caller registered with
 * setCallbackObj(future), e.g. by an async client returning the future) when the future is
 * completed or fails. Completion calls never get a tracker of their own.
 */
public class CompletableFutureInterceptorDefinition extends TracingInterceptorDefinition {

    public CompletableFutureInterceptorDefinition() {
        super(CompletableFutureInterceptorDefinition.class.getName(),
                new ClassMatcher("java/util/concurrent/CompletableFuture"),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("complete", "(Ljava/lang/Object;)Z"),
                        new MethodMatcher("completeExceptionally", "(Ljava/lang/Throwable;)Z")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        CallerAsyncRootTracker caller = AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
        if (caller != null) {
            if (methodName.equals("complete")) {
                caller.markCompleted(args[0]);
            } else {
                caller.markFailed((Throwable) args[0]);
            }
        }
        return null;
    }
}

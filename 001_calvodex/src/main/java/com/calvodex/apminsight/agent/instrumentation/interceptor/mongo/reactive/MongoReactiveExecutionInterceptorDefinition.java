/*
 * Closes async trackers when a reactive MongoDB executor lambda finishes. The matched lambda ends
 * with a MonoSink, a result and a Throwable. getTracker removes the tracker registered under the
 * sink's hash code in AsyncTracerService and marks it failed or completed. No new tracker is
 * opened here.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.reactive;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * The end of a reactive MongoDB operation: the executor's callback receives the sink, the result
 * and the failure (null on success), and completes the tracker opened under that sink.
 */
public class MongoReactiveExecutionInterceptorDefinition extends TracingInterceptorDefinition {

    public MongoReactiveExecutionInterceptorDefinition() {
        super(MongoReactiveExecutionInterceptorDefinition.class.getName(),
                new ClassMatcher("com/mongodb/reactivestreams/client/internal/OperationExecutorImpl"),
                null,
                new MethodMatcher("/lambda\\$execute\\$\\d+/", "/.*Lreactor/core/publisher/MonoSink;Ljava/lang/Object;Ljava/lang/Throwable;\\)V/")
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // Arguments are read from the end, because captured values may come first; with five args,
        // the sink is args[2], the result args[3], the throwable args[4].
        Object sink = args[args.length - 3];
        // The lookup is by hashCode, so it finds only a tracker registered under that sink; a null
        // sink or no entry leaves nothing to finish.
        CallerAsyncRootTracker tracker = sink != null ? AsyncTracerService.getInstance().evictTracker(sink.hashCode()) : null;
        if (tracker != null) {
            // A non-null throwable marks failure even when a result is also present.
            if (args[args.length - 1] != null) {
                tracker.markFailed((Throwable) args[args.length - 1]);
            } else {
                tracker.markCompleted(args[args.length - 2]);
            }
        }
        return null;
    }
}

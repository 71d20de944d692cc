/*
 * Traces asynchronous DataStax driver queries across threads. When SQL capture is on and a
 * transaction is active, executeAsync gets a CallerAsyncRootTracker that stores the returned
 * future as its callback object. Later, a set or setException call on a matched future evicts the
 * tracker found under that future's hashCode and marks it completed or failed. The completion
 * calls never return a tracker of their own.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.cassandra;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

public class CassandraAsyncInterceptorDefinition extends DBInterceptorDefinition {
    public CassandraAsyncInterceptorDefinition() {
        // The class matchers cover session implementations for executeAsync and futures for the
        // two completion methods, and the method matchers pin the exact descriptors.
        super(CassandraAsyncInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassTypeMatcher("com/datastax/driver/core/AbstractSession"),
                        new ClassMatcher("com/google/common/util/concurrent/AbstractFuture")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("executeAsync","(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;"),
                        new MethodMatcher("set","(Ljava/lang/Object;)Z"),
                        new MethodMatcher("setException","(Ljava/lang/Throwable;)Z")
                ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thizObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // Nothing is traced unless a configuration is present and captureSql is enabled.
        if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
            // Outside a transaction no tracker is created, and the call is only fed to the stack
            // trace store; a completion, often on a driver thread, still ends its tracker below.
            if(!seqSpace.isActiveTransaction() && methodName.equals("executeAsync")) {
                feedToStackTraceStore();
                return null;
            }
            if (methodName.equals("executeAsync")) {
                DBPointcutProperties pointcutProperties = new DBPointcutProperties(className, methodName, Component.CASSANDRA);
                // This anonymous subclass only changes quit, which takes the ResultSetFuture
                // returned by executeAsync.
                return new CallerAsyncRootTracker(pointcutProperties, thizObj, args) {
                    @Override
                    public void quit(int opCode, Object returnObj) {
                        super.quit(opCode, returnObj);
                        // The future becomes available only after executeAsync returns, so it is
                        // attached here rather than when the tracker is created.
                        setCallbackObj(returnObj);
                        JavaAgent.logger.info("++++++++++++ Return Future id: "+returnObj.hashCode());
                    }
                };
            }
            // Returns the tracker registered under this future's hashCode, or null if there is
            // none, in which case the completion is ignored.
            CallerAsyncRootTracker tracker = AsyncTracerService.getInstance().evictTracker(thizObj.hashCode());
            JavaAgent.logger.info("++++++++++++ Callback Future id: "+thizObj.hashCode());
            if(tracker != null) {
                if(methodName.equals("set")){
                    // For set, args[0] is the result value, and for setException it is the
                    // Throwable, as the matched descriptors show.
                    tracker.markCompleted(args[0]);
                }
                else {
                    tracker.markFailed((Throwable) args[0]);
                }
            }
            return null;
        }
        return null;
    }
}

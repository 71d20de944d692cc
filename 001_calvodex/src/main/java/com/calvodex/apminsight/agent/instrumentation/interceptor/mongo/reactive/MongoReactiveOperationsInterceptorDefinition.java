package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.reactive;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * MongoDB's reactive streams driver: when a subscription starts an operation, the executor hands
 * it the operation and the sink of its result. That start opens an async tracker under the sink,
 * which MongoReactiveExecutionInterceptorDefinition completes when the result arrives.
 */
public class MongoReactiveOperationsInterceptorDefinition extends DBInterceptorDefinition {

    public MongoReactiveOperationsInterceptorDefinition() {
        super(MongoReactiveOperationsInterceptorDefinition.class.getName(),
                new ClassMatcher("com/mongodb/reactivestreams/client/internal/OperationExecutorImpl"),
                null,
                new MethodMatcher("/lambda\\$execute\\$\\d+/", "/\\(Lcom/mongodb/internal/operation/.*Lreactor/core/publisher/MonoSink;\\)V/")
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (!seqSpace.isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        if (seqSpace.getConfig().captureSql) {
            CallerAsyncRootTracker tracker = new CallerAsyncRootTracker(new DBPointcutProperties(className, methodName, Component.MONGODB_ASYNC), thisObj, args);
            tracker.setCallbackObj(args[args.length - 1]);
            return tracker;
        }
        return null;
    }
}

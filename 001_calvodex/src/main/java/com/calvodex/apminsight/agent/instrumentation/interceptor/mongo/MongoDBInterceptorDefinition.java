/*
 * Tracks MongoDB executor calls as database steps. The public constructor matches execute on
 * either executor interface, but only with operation types from com/mongodb/operation; subclasses
 * pass their own matchers through the protected constructor. getTracker checks the thread's
 * SequenceSpace and builds a DatabaseTracker labelled with describe of the first argument, only
 * inside a transaction and only when captureSql is on.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;

/**
 * MongoDB's 3.x synchronous driver: every operation of its collections, legacy ones included,
 * runs through the operation executor, whose execute calls are tracked with the operation and its
 * namespace, e.g. "Find shop.orders".
 */
public class MongoDBInterceptorDefinition extends DBInterceptorDefinition {

    public MongoDBInterceptorDefinition() {
        this(MongoDBInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("com/mongodb/client/internal/OperationExecutor"),
                        new InterfaceTypeMatcher("com/mongodb/operation/OperationExecutor")
                ),
                new MethodMatcher("execute", "/\\(Lcom/mongodb/operation/(Read|Write)Operation;.*/")
        );
    }

    protected MongoDBInterceptorDefinition(String name, ClassTypeMatcher classTypeMatcher, MethodMatcher includeMethodMatcher) {
        // The null argument is passed on to the superclass for every subclass as well.
        super(name, classTypeMatcher, null, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (!seqSpace.isActiveTransaction()) {
            // Outside a transaction nothing is tracked; the call is fed to the stack trace store
            // instead.
            feedToStackTraceStore();
            return null;
        }
        if (seqSpace.getConfig().captureSql) {
            // args[0] is the operation, because the matched descriptor begins with a Read or Write
            // operation; the pooled pointcut properties are tagged with the MONGODB component.
            return new DatabaseTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(className, methodName, Component.MONGODB), describe(args[0]), (String) null);
        }
        // With captureSql off, no tracker is made even inside a transaction.
        return null;
    }

    /**
     * The operation's class name without "Operation", and the namespace it works on.
     */
    public static String describe(Object operation) {
        // Example: FindOperation gives "Find"; replace removes every occurrence of "Operation" in
        // the simple name, not just a suffix.
        String name = operation.getClass().getSimpleName().replace("Operation", "");
        Object namespace = DatabaseTracker.invoke(operation, "getNamespace");
        // Example: "Find" with namespace shop.orders gives "Find shop.orders"; a null namespace
        // leaves just "Find".
        return namespace != null ? name + " " + namespace : name;
    }
}

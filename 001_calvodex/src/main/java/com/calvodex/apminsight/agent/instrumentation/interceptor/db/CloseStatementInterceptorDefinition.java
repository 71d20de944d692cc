/*
 * Runs at each JDBC statement close: getTracker looks up the thread's SequenceSpace and, inside an
 * active transaction, drops whatever the query holder keeps for that statement object. Subclasses
 * reuse getTracker through the protected constructor, pointing it at the drivers' internal close
 * methods instead of close().
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Closing a JDBC statement makes the transaction's query holder forget its prepared SQL and any
 * batch left unexecuted. It never tracks the call.
 */
public class CloseStatementInterceptorDefinition extends TracingInterceptorDefinition {

    public CloseStatementInterceptorDefinition() {
        // Default matcher: the no-argument close() of any Statement implementation.
        this(CloseStatementInterceptorDefinition.class.getName(), new InterfaceTypeMatcher("java/sql/Statement"), new MethodMatcher("close", "()V"));
    }

    protected CloseStatementInterceptorDefinition(String name, ClassTypeMatcher classTypeMatcher, MethodMatcher includeMethodMatcher) {
        super(name, classTypeMatcher, null, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.isActiveTransaction()) {
            // The holder is keyed by the statement instance itself.
            seqSpace.getQueryHolder().remove(thisObj);
        }
        // A null tracker leaves the close untimed whether or not a transaction is active.
        return null;
    }
}

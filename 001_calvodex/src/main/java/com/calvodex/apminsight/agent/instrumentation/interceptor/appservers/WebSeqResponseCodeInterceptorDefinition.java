/*
 * Hooks the status setters of every HttpServletResponse implementation, javax and jakarta alike,
 * and copies the integer code into the ServletRequestTracker at the root of the current thread's
 * transaction.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.appservers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ServletRequestTracker;

/**
 * Records the status code the application sets on a servlet response (setStatus, sendError) in
 * the web transaction's root. No tracker is opened.
 */
public class WebSeqResponseCodeInterceptorDefinition extends TracingInterceptorDefinition {

    public WebSeqResponseCodeInterceptorDefinition() {
        super(WebSeqResponseCodeInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("javax/servlet/http/HttpServletResponse"), new InterfaceTypeMatcher("jakarta/servlet/http/HttpServletResponse")),
                null,
                new ManyMethodMatcher(new MethodMatcher("setStatus", new String[]{"(I)V", "(ILjava/lang/String;)V"}),
                        new MethodMatcher("sendError", new String[]{"(I)V", "(ILjava/lang/String;)V"})));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // Only an active transaction rooted in a servlet request takes the code. Outside a
        // transaction, or under another kind of root tracker, the call is ignored. Every matched
        // descriptor starts with an int, so args[0] is the boxed status code.
        if (seqSpace.isActiveTransaction() && seqSpace.getRootTracker() instanceof ServletRequestTracker) {
            ((ServletRequestTracker) seqSpace.getRootTracker()).setHttpRespCode((Integer) args[0]);
        }
        // Returning null means the setter call itself is never timed as a step.
        return null;
    }
}

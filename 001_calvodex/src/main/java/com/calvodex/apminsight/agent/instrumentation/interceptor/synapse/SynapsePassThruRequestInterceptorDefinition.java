/*
 * Turns each ServerWorker.run into an IntegrationServerTracker built from the worker's request
 * field. This happens only when the thread has no transaction yet. If reading the field fails
 * reflectively, the run goes untracked and a warning is logged.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.synapse;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.IntegrationServerTracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;

/**
 * Synapse (WSO2) pass-through HTTP transport: a ServerWorker runs the mediation of one request on a
 * worker thread; that run is the request's web transaction, read from its SourceRequest (getUri,
 * getMethod, getHeaders).
 */
public class SynapsePassThruRequestInterceptorDefinition extends TracingInterceptorDefinition {

    public SynapsePassThruRequestInterceptorDefinition() {
        super(SynapsePassThruRequestInterceptorDefinition.class.getName(),
                new ClassMatcher("org/apache/synapse/transport/passthru/ServerWorker"),
                null,
                new MethodMatcher("run", "()V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // A run on a thread that already carries a transaction returns no tracker, so no second
        // root is opened under it.
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return null;
        }
        try {
            // The request object is the only source handed over. The fourth argument, where
            // WebMethodsInterceptorDefinition passes an explicit path, is null here.
            return new IntegrationServerTracker(new BasicPointcutProperties(className, methodName), thisObj, ReactiveHttpRequest.field(thisObj, "request"), null, null);
        } catch (ReflectiveOperationException e) {
            // Only the exception's message is logged, and the run gets no tracker.
            JavaAgent.logger.warn("[Synapse] Unable to read the source request. Exception: " + e.getMessage());
            return null;
        }
    }
}

/*
 * Inside an active transaction, getTracker turns each ActionRequestBuilder.get() returning an
 * ActionResponse into a DatabaseTracker named by the builder's request; outside one it feeds the
 * stack-trace store and returns null. The request and the client's transport addresses are both
 * read reflectively from the builder.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;

import java.util.List;

/**
 * Elasticsearch's transport client (up to 7.x): the synchronous get() of its request builders,
 * by the request's kind ("Search" for a SearchRequest), at the client's first transport address.
 */
public class ElasticSearchTransportClientInterceptorDefinition extends DBInterceptorDefinition {

    public ElasticSearchTransportClientInterceptorDefinition() {
        super(ElasticSearchTransportClientInterceptorDefinition.class.getName(),
                new ClassMatcher("org/elasticsearch/action/ActionRequestBuilder"),
                null,
                new MethodMatcher("get", "/\\(.*\\)Lorg/elasticsearch/action/ActionResponse;/")
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (!SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        Object request = DatabaseTracker.invoke(thisObj, "request");
        // Addresses come from the builder's client field and are skipped when host capture is off.
        Object addresses = DatabaseTracker.canCaptureHost() ? DatabaseTracker.invoke(DatabaseTracker.field(thisObj, "client"), "transportAddresses") : null;
        // The query is the request's simple class name with every "Request" removed, e.g.
        // SearchRequest gives "Search"; a null request falls back to the method name "get". The
        // host is the first address as a string, or null for a result that is empty or not a List.
        return new DatabaseTracker(new BasicPointcutProperties(className, methodName, Component.ELASTIC_SEARCH),
                request != null ? request.getClass().getSimpleName().replace("Request", "") : methodName,
                addresses instanceof List && !((List<?>) addresses).isEmpty() ? String.valueOf(((List<?>) addresses).get(0)) : null);
    }
}

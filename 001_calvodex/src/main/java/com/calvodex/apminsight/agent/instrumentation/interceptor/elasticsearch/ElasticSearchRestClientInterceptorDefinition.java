/*
 * getTracker builds one DatabaseTracker per synchronous request inside an active transaction;
 * outside one it only feeds the stack-trace store. It serves both the low-level RestClient and,
 * through the protected constructor, the high-level client. For that reason it works out the query
 * text and the low-level client from the actual classes it is given. The host is read only when
 * DatabaseTracker allows host capture.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;

import java.util.List;

/**
 * Elasticsearch's low-level REST client: each synchronous request, as its method and endpoint
 * ("GET /shop/_search"), at the client's first node. The other REST definition reuses getTracker.
 */
public class ElasticSearchRestClientInterceptorDefinition extends DBInterceptorDefinition {

    public ElasticSearchRestClientInterceptorDefinition() {
        this(ElasticSearchRestClientInterceptorDefinition.class.getName(),
                new ClassMatcher("org/elasticsearch/client/RestClient"),
                new MethodMatcher("performRequest", "(Lorg/elasticsearch/client/Request;)Lorg/elasticsearch/client/Response;")
        );
    }

    protected ElasticSearchRestClientInterceptorDefinition(String name, ClassTypeMatcher classTypeMatcher, MethodMatcher includeMethodMatcher) {
        super(name, classTypeMatcher, null, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (!SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        Object request = args[0];
        // Only an exact org.elasticsearch.client.Request gives "METHOD endpoint". For the
        // high-level client's calls, args[0] is its own request type, so the query falls back to
        // the method name, e.g. "search".
        String query = request.getClass().getName().equals("org.elasticsearch.client.Request")
                ? DatabaseTracker.invoke(request, "getMethod") + " " + DatabaseTracker.invoke(request, "getEndpoint") : methodName;
        // A high-level client reaches its nodes through getLowLevelClient.
        Object restClient = thisObj.getClass().getName().equals("org.elasticsearch.client.RestClient") ? thisObj : DatabaseTracker.invoke(thisObj, "getLowLevelClient");
        Object nodes = DatabaseTracker.canCaptureHost() ? DatabaseTracker.invoke(restClient, "getNodes") : null;
        // A node list that is empty or not a List leaves the host null.
        Object host = nodes instanceof List && !((List<?>) nodes).isEmpty() ? DatabaseTracker.invoke(((List<?>) nodes).get(0), "getHost") : null;
        // Fresh properties are made per call, rather than the pooled ones the Postgres and R2DBC
        // definitions use.
        return new DatabaseTracker(new BasicPointcutProperties(className, methodName, Component.ELASTIC_SEARCH), query, host != null ? String.valueOf(DatabaseTracker.invoke(host, "toHostString")) : null);
    }
}

package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;
import com.calvodex.apminsight.agent.trackers.httpclient.JavaHttpClientTracker;

/**
 * Traces Apache HttpClient 4.x calls: every execute of a CloseableHttpClient ends in
 * doExecute(target, request, context), which gets a JavaHttpClientTracker, and the distributed
 * tracing headers are set on the request.
 */
public class ApacheHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public ApacheHttpClientInterceptorDefinition() {
        this(ApacheHttpClientInterceptorDefinition.class.getName(), new ClassTypeMatcher("org/apache/http/impl/client/CloseableHttpClient"),
                new MethodMatcher("doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;"));
    }

    protected ApacheHttpClientInterceptorDefinition(String pointcutName, ClassTypeMatcher classMatcher, MethodMatcher methodMatcher) {
        super(pointcutName, classMatcher, null, methodMatcher);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        JavaHttpClientTracker tracker = new JavaHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args, args[1], getUrl(args[0], args[1]), null);
        DistributedTracingHeaders.addTo(args[1], "setHeader", tracker);
        return tracker;
    }

    /**
     * The request's URI, prefixed with the target host's when it is relative (a request executed
     * against an explicit HttpHost).
     */
    public static String getUrl(Object target, Object request) {
        Object uri = HttpCallInfo.first(request, new String[]{"getURI", "getUri"});
        if (uri == null) {
            uri = HttpCallInfo.invoke(HttpCallInfo.invoke(request, "getRequestLine"), "getUri");
        }
        String url = String.valueOf(uri);
        return url.contains("://") || target == null ? url : HttpCallInfo.invoke(target, "toURI") + url;
    }
}

/*
 * Traces outgoing Vert.x HTTP client requests across their asynchronous lifetime by weaving
 * request creation and the response and failure callbacks. The two-argument doRequest only injects
 * distributed tracing headers into the request options, while the long doRequest starts a
 * VertxHttpClientTracker. Later, handleResponse, handleEnd and handleException recover the request
 * object and read the span id from its traceparent header. They use that id's hashCode to evict
 * the matching tracker from AsyncTracerService and mark it completed or failed. The traceparent
 * header is the only link the shown code uses between a callback and its tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.vertx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.async.vertx.VertxHttpClientTracker;

import java.lang.reflect.Method;
import java.util.Map;

public class VertxHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public VertxHttpClientInterceptorDefinition() {
        // HttpClientImpl and HttpClientResponseImpl are matched by exact name and
        // HttpClientRequestBase through a type matcher. The two doRequest descriptors tell the
        // two-argument overload from the long one, and handleResponse accepts either of two
        // signatures.
        super(VertxHttpClientInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("io/vertx/core/http/impl/HttpClientImpl"),
                        new ClassTypeMatcher("io/vertx/core/http/impl/HttpClientRequestBase"),
                        new ClassMatcher("io/vertx/core/http/impl/HttpClientResponseImpl")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("doRequest","(Lio/vertx/core/http/RequestOptions;Lio/vertx/core/impl/future/PromiseInternal;)V"),
                        new MethodMatcher("doRequest","(Lio/vertx/core/http/HttpMethod;Lio/vertx/core/net/SocketAddress;Ljava/lang/String;ILjava/lang/Boolean;Ljava/lang/String;Lio/vertx/core/MultiMap;Ljava/lang/String;JJLjava/lang/Boolean;Lio/vertx/core/net/ProxyOptions;Lio/vertx/core/http/impl/EndpointKey;Lio/vertx/core/impl/future/PromiseInternal;)V"),
                        new MethodMatcher("handleResponse", new String[]{"(Lio/vertx/core/Promise;Lio/vertx/core/http/HttpClientResponse;J)V","(Lio/vertx/core/http/HttpClientResponse;)V"}),
                        new MethodMatcher("handleException", "(Ljava/lang/Throwable;)V"),
                        new MethodMatcher("handleEnd", "(Lio/vertx/core/MultiMap;)V")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        switch (methodName) {
            case "doRequest":
                // Two arguments means the RequestOptions/promise overload: headers are injected
                // into args[0] and no tracker is returned, so only the long overload is timed.
                if(args.length == 2) {
                    addHeaders(args[0]);
                    return null;
                }
                return new VertxHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args);
            case "handleResponse":
            case "handleEnd":
                try {
                    Object respObj = null;
                    // handleEnd runs on the response itself, so thisObj is the response.
                    // handleResponse receives the response as an argument: at index 1 in the
                    // (Promise, response, long) form and at index 0 in the one-argument form.
                    if(methodName.equals("handleEnd")){
                        respObj = thisObj;
                    } else {
                        respObj = args.length > 1 ? args[1] : args[0];
                    }
                    // The request is reached through the response's public request() method,
                    // because the request's headers hold the span id.
                    Method m = respObj.getClass().getMethod("request");
                    m.setAccessible(true);
                    Object request = m.invoke(respObj);
                    String spanIdFromHeader = getObjectToEvictWith(request);
                    // A null id means the header lookup failed and was already logged, so nothing
                    // is evicted.
                    if(spanIdFromHeader!=null){
                        // The key is the String hashCode of the span id, so this only finds a
                        // tracker stored under that same hash.
                        VertxHttpClientTracker tracker = (VertxHttpClientTracker) AsyncTracerService.getInstance().evictTracker(spanIdFromHeader.hashCode());
                        if(tracker!=null){
                            tracker.markCompleted(respObj);
                        } else {
                            JavaAgent.logger.debug("[VertxHttpClientInterceptor][handleEnd] No tracker found for spanId: " + spanIdFromHeader);
                        }
                    }
                } catch (Throwable th){
                    JavaAgent.logger.warn("[VertxHttpClient] Unable to mark as completed. Exception: ", th.getLocalizedMessage());
                }
                break;

            case "handleException":
                try {
                    Object requestObj = null;
                    // On the response class the failing request is fetched through request(); on
                    // the request classes thisObj already is the request.
                    if(className.endsWith("HttpClientResponseImpl")) {
                        Method m = thisObj.getClass().getMethod("request");
                        m.setAccessible(true);
                        requestObj = m.invoke(thisObj);
                    } else {
                        requestObj  = thisObj;
                    }
                    String spanIdFromHeader = getObjectToEvictWith(requestObj);
                    if (spanIdFromHeader != null) {
                        VertxHttpClientTracker tracker = (VertxHttpClientTracker) AsyncTracerService.getInstance().evictTracker(spanIdFromHeader.hashCode());
                        if (tracker != null) {
                            // args[0] is the Throwable passed to handleException(Throwable).
                            tracker.markFailed((Throwable) args[0]);
                        } else {
                            JavaAgent.logger.debug("[VertxHttpClientInterceptor][handleException] No tracker found for spanId: " + spanIdFromHeader);
                        }
                    }

                } catch (Throwable th){
                    JavaAgent.logger.warn("[VertxHttpClient] Unable to mark as failed. Exception: ", th.getLocalizedMessage());
                }
                break;
        }
        return null;
    }

    /**
     * Adds each distributed tracing header through the options object's public addHeader(String,
     * String). If it fails partway, the headers added so far stay and the failure is only logged.
     */
    private void addHeaders(Object reqOptions) {
        try {
            Method m = reqOptions.getClass().getMethod("addHeader", String.class, String.class);
            m.setAccessible(true);
            Map<String, String> dtHeaders = DistributedTracingHeaders.getHeaders(null, false, true);
            for (Map.Entry<String, String> entry : dtHeaders.entrySet()) {
                m.invoke(reqOptions, entry.getKey(), entry.getValue());
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[VertxHttpClient] Unable to add headers to request. Exception: " + th.getMessage());
        }
    }

    /**
     * Returns the third dash-separated field of the traceparent header, which in W3C trace context
     * (version-traceid-parentid-flags) is the parent span id; for example "00-aaaa-bbbb-01" gives
     * "bbbb". A missing headers() method, an absent header or a value with fewer fields throws
     * inside, and the method returns null.
     */
    private String getObjectToEvictWith(Object request) {
        try {
            Method m = request.getClass().getMethod("headers");
            m.setAccessible(true);
            Object allHeadersObj = m.invoke(request);

            m = allHeadersObj.getClass().getMethod("get", String.class);
            m.setAccessible(true);
            return ((String) m.invoke(allHeadersObj, "traceparent")).split("-")[2];
        } catch (Throwable th){
            JavaAgent.logger.warn("[VertxHttpClient] Unable to get spanId from request object. Exception: " + th.getMessage());
            return null;
        }
    }
}

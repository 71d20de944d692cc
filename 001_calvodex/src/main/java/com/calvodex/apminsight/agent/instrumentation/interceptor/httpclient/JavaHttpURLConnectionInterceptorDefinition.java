package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.JavaHttpClientTracker;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Traces HttpURLConnection calls of the JDK's implementation (https through its delegate): the
 * first getInputStream of a connection sends the request and reads the response, and the status
 * is then read from the connection. The headers are added by InternalSunHttpClientInterceptorDefinition.
 */
public class JavaHttpURLConnectionInterceptorDefinition extends TracingInterceptorDefinition {

    /**
     * Connections already tracked: getResponseCode and getHeaderField call getInputStream again, as
     * does the application reading the body after checking the status.
     */
    private final Map<Object, Boolean> trackedConnections = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    public JavaHttpURLConnectionInterceptorDefinition() {
        super(JavaHttpURLConnectionInterceptorDefinition.class.getName(), new ClassTypeMatcher("sun/net/www/protocol/http/HttpURLConnection"), null,
                new MethodMatcher("getInputStream", "()Ljava/io/InputStream;"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (trackedConnections.put(thisObj, Boolean.TRUE) != null) {
            return null;
        }
        return new JavaHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args, thisObj, null, thisObj);
    }
}

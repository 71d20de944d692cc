/*
 * Tracks one async HttpClient call across threads: execute on the client adds the headers and
 * opens an AsyncHttpCallTracker, and completed or failed on the future later closes it through
 * AsyncHttpCallTracker.complete. The client and future class names and the execute descriptor are
 * constructor parameters, so the 4.x and 5.x variants share getTracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.ApacheHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AsyncHttpCallTracker;

/**
 * Traces Apache HttpAsyncClient 4.x requests, execute(target, request, context, callback) (the
 * other request forms end there): the request gets the headers, and the call waits under the
 * returned BasicFuture until that future is completed or failed.
 */
public class ApacheHttpClientAsyncInterceptorDefinition extends TracingInterceptorDefinition {

    public ApacheHttpClientAsyncInterceptorDefinition() {
        // The 4.x names; this descriptor takes the explicit HttpHost target as its first argument.
        this(ApacheHttpClientAsyncInterceptorDefinition.class.getName(), "org/apache/http/impl/nio/client/CloseableHttpAsyncClient",
                "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                "org/apache/http/concurrent/BasicFuture");
    }

    protected ApacheHttpClientAsyncInterceptorDefinition(String pointcutName, String clientClass, String executeDesc, String futureClass) {
        // The client matcher includes subtypes, the future matcher only the exact future class;
        // completed(Object) and failed(Exception) are matched by their boolean-returning
        // descriptors.
        super(pointcutName, new AnyClassTypeMatcher(new ClassTypeMatcher(clientClass), new ClassMatcher(futureClass)), null,
                new ManyMethodMatcher(new MethodMatcher("execute", executeDesc), new MethodMatcher("completed", "(Ljava/lang/Object;)Z"), new MethodMatcher("failed", "(Ljava/lang/Exception;)Z")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // Any name but execute is a completion on the future: thisObj is the future, and args[0]
        // is the result or the exception, which complete uses to close the call's tracker.
        if (!methodName.equals("execute")) {
            AsyncHttpCallTracker.complete(thisObj, args[0]);
            // No tracker is returned, so the completion methods are not timed themselves.
            return null;
        }
        // 4.x passes (target, request, context, callback), 5.x (request, context, callback).
        Object target = args.length == 4 ? args[0] : null;
        // Example: a 4.x call has 4 arguments, giving target args[0] and request args[1]; a 5.x
        // call has 3, giving a null target, and getUrl then returns the request's URI as it
        // stands.
        Object request = args.length == 4 ? args[1] : args[0];
        // The headers are added before the tracker exists, so no tracker is passed.
        DistributedTracingHeaders.addTo(request, "setHeader", null);
        // The URL comes from the synchronous definition's getUrl, which prefixes a relative URI
        // with the target host.
        return new AsyncHttpCallTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args, request, ApacheHttpClientInterceptorDefinition.getUrl(target, request), null);
    }
}

package com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AsyncHttpCallTracker;

import java.util.Map;

/**
 * Traces Reactor Netty HTTP client requests (the client of Spring Cloud Gateway; a WebClient request
 * on Netty is its exchange's call). Subscribing a request inside a transaction (MonoHttpConnect's
 * subscribe lambda, on the caller's thread) opens the call with that transaction's distributed
 * tracing headers, waiting under the request's HttpClientHandler; on the event loop, requestWithBody
 * moves it under the HttpClientOperations, whose headers get those DT headers when they are written,
 * and whose first inbound message (the response head) or outbound error ends the call; a request
 * that fails before it is written (e.g. refused connection) fails in the handler's retry filter.
 */
public class ReactorHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public ReactorHttpClientInterceptorDefinition() {
        super(ReactorHttpClientInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new ClassMatcher("reactor/netty/http/client/HttpClientConnect$MonoHttpConnect"),
                        new ClassMatcher("reactor/netty/http/client/HttpClientConnect$HttpClientHandler"), new ClassMatcher("reactor/netty/http/client/HttpClientOperations")), null,
                new ManyMethodMatcher(new MethodMatcher("/lambda\\$subscribe\\$\\d+/", "(Lreactor/netty/http/client/HttpClientConnect$HttpClientHandler;Lreactor/core/publisher/MonoSink;)V"),
                        new MethodMatcher("requestWithBody", "(Lreactor/netty/http/client/HttpClientOperations;)Lorg/reactivestreams/Publisher;"), new MethodMatcher("beforeMarkSentHeaders", "()V"), new MethodMatcher("test", "(Ljava/lang/Throwable;)Z"),
                        new MethodMatcher("onInboundNext", "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V"), new MethodMatcher("onOutboundError", "(Ljava/lang/Throwable;)V")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        switch (methodName) {
            case "requestWithBody":
                CallerAsyncRootTracker call = AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
                if (call != null) {
                    call.setCallbackObj(args[0]);
                }
                return null;
            case "beforeMarkSentHeaders":
                CallerAsyncRootTracker written = AsyncTracerService.getInstance().getTracker(thisObj.hashCode());
                if (written instanceof ReactorHttpCall) {
                    for (Map.Entry<String, String> header : ((ReactorHttpCall) written).headers.entrySet()) {
                        HttpCallInfo.invoke(thisObj, "header", header.getKey(), header.getValue());
                    }
                }
                return null;
            case "onInboundNext":
            case "onOutboundError":
            case "test":
                // onInboundNext(context, message): the first message is the response with its status.
                // The handler's retry filter test(error) gets the errors of a request never written.
                AsyncHttpCallTracker.complete(thisObj, args[args.length - 1]);
                return null;
            default:
                return SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction() ? ReactorHttpCall.open(className, methodName, thisObj, args) : null;
        }
    }

    /**
     * A request subscribed inside a transaction, with that transaction's DT headers. It waits
     * under its HttpClientHandler from the start, as the event loop may write the request before
     * the subscribe lambda returns.
     */
    private static final class ReactorHttpCall extends AsyncHttpCallTracker {
        private final Map<String, String> headers = DistributedTracingHeaders.getHeaders(null, false, false);

        private ReactorHttpCall(String className, String methodName, Object thiz, Object[] args, Object config, String url) {
            super(new HttpClientPointcutProperties(className, methodName), thiz, args, config, url, null);
            setCallbackObj(args[0]);
        }

        /**
         * The method is the config's, the URL the handler's (with the base URL).
         */
        static ReactorHttpCall open(String className, String methodName, Object thiz, Object[] args) {
            try {
                // A request of Spring's ReactorClientHttpConnector is its WebClient exchange's call
                // (SpringReactiveExchangeFunctionTracker), which has added its headers.
                Object body = ReactiveHttpRequest.field(args[0], "handler");
                if (body != null && body.getClass().getName().startsWith("org.springframework.http.client.reactive.ReactorClientHttpConnector")) {
                    return null;
                }
                return new ReactorHttpCall(className, methodName, thiz, args, ReactiveHttpRequest.field(thiz, "config"), (String) ReactiveHttpRequest.field(args[0], "resourceUrl"));
            } catch (ReflectiveOperationException e) {
                JavaAgent.logger.warn("[ReactorHttpClient] Unable to read the request. Exception: " + e);
                return null;
            }
        }
    }
}

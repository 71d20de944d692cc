/*
 * One definition covers both sides of a traced client call: start on the ClientCall and onClose on
 * its Listener, told apart by method name. In start, the AsyncHttpCallTracker that
 * GrpcChannelInterceptorDefinition left waiting is evicted from AsyncTracerService by the call's
 * hash code and re-pointed at the listener. That lets the later onClose on that same listener
 * complete it. Neither branch returns a tracker of its own.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AsyncHttpCallTracker;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Carries a traced gRPC call from its ClientCall to its listener: start(listener, metadata) of the
 * call opened by GrpcChannelInterceptorDefinition puts the distributed tracing headers into the
 * metadata and makes the call wait under the listener, whose onClose(status, trailers) ends it
 * (failed unless the status is OK).
 */
public class GrpcClientCallInterceptorDefinition extends TracingInterceptorDefinition {

    public GrpcClientCallInterceptorDefinition() {
        super(GrpcClientCallInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new ClassTypeMatcher("io/grpc/ClientCall"), new ClassTypeMatcher("io/grpc/ClientCall$Listener")), null,
                new ManyMethodMatcher(new MethodMatcher("start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V"), new MethodMatcher("onClose", "(Lio/grpc/Status;Lio/grpc/Metadata;)V")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (methodName.equals("onClose")) {
            // A status whose isOk is not Boolean.TRUE ends the call with the status's exception as
            // its error; an OK status ends it with no error.
            AsyncHttpCallTracker.complete(thisObj, Boolean.TRUE.equals(HttpCallInfo.invoke(args[0], "isOk")) ? null : HttpCallInfo.invoke(args[0], "asRuntimeException"));
            return null;
        }
        // Eviction removes the entry, so it is claimed once. A call with no entry, one whose
        // newCall was not traced, gets no headers and no callback.
        CallerAsyncRootTracker tracker = AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
        if (tracker != null) {
            addHeaders(args[1]);
            // args[0] is the listener that will receive onClose.
            tracker.setCallbackObj(args[0]);
        }
        return null;
    }

    private void addHeaders(Object metadata) {
        // Failures are logged, not thrown, so a header problem does not break the intercepted
        // start.
        try {
            for (Map.Entry<String, String> header : DistributedTracingHeaders.getHeaders(null, false, false).entrySet()) {
                HttpCallInfo.invoke(metadata, "put", key(metadata, header.getKey()), header.getValue());
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[gRPC] Unable to add headers to the call's metadata. Exception: {}", th.toString());
        }
    }

    /**
     * The Metadata.Key of an ASCII header of that name.
     */
    static Object key(Object metadata, String name) throws ReflectiveOperationException {
        // Reflection through the metadata's own class and class loader binds the key to the gRPC
        // classes the application loaded. Key.of(name, ASCII_STRING_MARSHALLER) then yields an
        // ASCII key. The method is package-private so the server definition can read headers the
        // same way.
        Field marshaller = metadata.getClass().getField("ASCII_STRING_MARSHALLER");
        Class<?> keyClass = Class.forName("io.grpc.Metadata$Key", false, metadata.getClass().getClassLoader());
        return keyClass.getMethod("of", String.class, marshaller.getType()).invoke(null, name, marshaller.get(null));
    }
}

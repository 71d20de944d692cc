package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.util.UUIDGenerator;
import com.calvodex.org.json.simple.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The distributed tracing headers of outgoing requests, which the callee's WebSeqRootTracker reads.
 */
public class DistributedTracingHeaders {
    // The callee answers with its DT data (DT_DATA_HEADER) only when the DT id is its own.
    public static final String DT_ID_HEADER = "X-Site24x7-Id";
    public static final String TRACEPARENT_HEADER = "traceparent";
    public static final String ORIGIN_HEADER = "X-Site24x7-Origin";
    public static final String DT_DATA_HEADER = "X-Site24x7-DT-Data";

    /**
     * The headers for a request of the transaction open on this thread: the DT id, the traceparent
     * 00-traceId-spanId-01 of its root and the origin {"flow", "async"} (when there is a path
     * analysis id). tracker: the call's own tracker, the root when it starts the transaction. async:
     * the origin's async flag. newSpan: the request gets a span id of its own instead of the root's
     * (clients that find their call again by it). Empty without a transaction, or while distributed
     * tracing is off.
     */
    public static Map<String, String> getHeaders(Object tracker, boolean async, boolean newSpan) {
        Map<String, String> headers = new LinkedHashMap<String, String>(4);
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if ((seqSpace.getConfig() == null || !seqSpace.getConfig().isDistributedTracingEnabled())) {
            return headers;
        }
        RootTracker root = seqSpace.isActiveTransaction() ? seqSpace.getRootTracker() : (tracker instanceof RootTracker ? (RootTracker) tracker : null);
        if (root == null || root.getTraceID() == null) {
            return headers;
        }
        headers.put(DT_ID_HEADER, JavaAgent.getInstance().agentConfig.getDistributedTracingId());
        headers.put(TRACEPARENT_HEADER, "00-" + root.getTraceID() + "-" + (newSpan ? UUIDGenerator.generateSpanID() : root.getSpanID()) + "-01");
        Map<String, Object> origin = new HashMap<String, Object>(seqSpace.getAppendedOriginValue());
        if (!origin.isEmpty()) {
            origin.put("async", async);
            headers.put(ORIGIN_HEADER, JSONObject.toJSONString(origin));
        }
        return headers;
    }

    /**
     * The span id of the traceparent header among a request's headers (their getFirst or get), or
     * null.
     */
    public static String spanId(Object headers) {
        Object traceparent = HttpCallInfo.first(headers, new String[]{"getFirst", "get"}, TRACEPARENT_HEADER);
        String[] parts = traceparent == null ? new String[0] : traceparent.toString().split("-");
        return parts.length > 2 ? parts[2] : null;
    }

    /**
     * Sets getHeaders(tracker, false, false) on a client's request through its public (name, value)
     * method of this name, e.g. Apache HttpClient's setHeader; a failure is only logged.
     */
    public static void addTo(Object request, String methodName, Object tracker) {
        try {
            Map<String, String> headers = getHeaders(tracker, false, false);
            if (headers.isEmpty() || request == null) {
                return;
            }
            for (Method m : request.getClass().getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (m.getName().equals(methodName) && types.length == 2 && types[0].isAssignableFrom(String.class) && types[1].isAssignableFrom(String.class)) {
                    if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                        m.setAccessible(true);
                    }
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        m.invoke(request, header.getKey(), header.getValue());
                    }
                    return;
                }
            }
            JavaAgent.logger.debug("[DistributedTracing] No {} method on {}", methodName, request.getClass().getName());
        } catch (Throwable th) {
            JavaAgent.logger.warn("[DistributedTracing] Unable to add headers to {}. Exception: {}", request.getClass().getName(), th.toString());
        }
    }
}

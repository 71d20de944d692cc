package com.calvodex.apminsight.agent.trackers.httpclient.async;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * An outgoing call through an asynchronous HTTP or gRPC client, made inside a transaction. It lasts
 * until the client reports the response (complete), found by the hash code of a callback object:
 * the returned future unless the definition names another.
 */
public class AsyncHttpCallTracker extends CallerAsyncRootTracker implements IHttpClientTracker, IExternalTracker {

    private final HttpCallInfo call;

    private final Object callbackObj;

    private final String requestSpanId;

    /**
     * url null takes it from the request object.
     */
    public AsyncHttpCallTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args, Object request, String url, Object callbackObj) {
        this(pointcutProperties, thiz, args, request, url, callbackObj, null);
    }

    /**
     * requestSpanId: the span id of the request's own traceparent header (the callee's parent span),
     * which becomes this call's span id.
     */
    protected AsyncHttpCallTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args, Object request, String url, Object callbackObj, String requestSpanId) {
        super(pointcutProperties, thiz, args);
        call = new HttpCallInfo(request, url);
        this.callbackObj = callbackObj;
        this.requestSpanId = requestSpanId;
    }

    @Override
    public String getSpanID() {
        return requestSpanId != null ? requestSpanId : super.getSpanID();
    }

    /**
     * Waits for the response only once the call is accepted and has returned; a call that threw is
     * over, and so is one with nothing to wait under (a Vert.x request without a span id).
     */
    @Override
    public void quit(int opCode, Object returnObj) {
        super.quit(opCode, returnObj);
        if (opCode == Opcodes.ATHROW) {
            markFailed(errorCause);
        } else if (callbackObj == null && returnObj == null) {
            markCompleted(null);
        } else {
            setCallbackObj(callbackObj != null ? callbackObj : returnObj);
            if (returnObj instanceof CompletableFuture) {
                // Clients such as java.net.http complete it inside the JDK, not through complete().
                ((CompletableFuture<?>) returnObj).whenComplete((response, th) -> complete(returnObj, th == null ? response
                        : (th instanceof CompletionException && th.getCause() != null ? th.getCause() : th)));
            }
        }
    }

    /**
     * result is the client's response object (status and headers are read from it), or null.
     */
    @Override
    public void markCompleted(Object result) {
        call.readResponse(result);
        super.markCompleted(result);
    }

    /**
     * Ends the call waiting on key, as failed when result is a Throwable.
     */
    public static void complete(Object key, Object result) {
        CallerAsyncRootTracker tracker = key == null ? null : AsyncTracerService.getInstance().evictTracker(key.hashCode());
        if (tracker == null) {
            return;
        }
        if (result instanceof Throwable) {
            tracker.markFailed((Throwable) result);
        } else {
            tracker.markCompleted(result);
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        call.record(metricData, getComponent(), Math.max(getDuration() - childDuration, 0), errorCause != null && !propagatedError);
        return true;
    }

    @Override
    public Map<String, Object> getEntryMetric() {
        return call.putEntry(super.getEntryMetric());
    }

    /**
     * The client's own calls below this one (wrapping channels and clients) are not tracked again.
     */
    @Override
    public boolean isLeafTracker() {
        return true;
    }

    public String getServerAddress() {
        return call.getServerAddress();
    }

    public boolean isDTCall() {
        return call.getDTdata() != null;
    }

    public Map getDTdata() {
        return call.getDTdata();
    }
}

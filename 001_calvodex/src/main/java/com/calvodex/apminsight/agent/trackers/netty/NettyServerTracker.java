package com.calvodex.apminsight.agent.trackers.netty;

import com.calvodex.apminsight.agent.JavaAgentAPIHandler;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.ErrorRecordRegistry;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpResponse;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;
import com.calvodex.org.objectweb.asm.Opcodes;

/**
 * Root of a web transaction on a non-blocking server (Reactor Netty, Vert.x, gRPC, ...), named and
 * described like a servlet request. When the handling method returns before the response is
 * complete (it completes later, often on another thread), a "response" step (an async caller,
 * registered under the response's key as soon as that is known) waits for the server's completion
 * call (complete()); the transaction is then reported with the response's status and time.
 */
public class NettyServerTracker extends WebSeqRootTracker {
    private Waiting waiting;
    private boolean awaited;
    private volatile boolean responded;

    public NettyServerTracker(PointcutProperties pointcutProperties, Object thiz, ServerHttpRequest request, Object response, Object responseKey) {
        super(pointcutProperties, thiz, null);
        if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
            httpReq = request;
            readRequest();
            expectResponse(response, responseKey);
        }
    }

    /**
     * For subclasses whose request WebSeqRootTracker reads from args.
     */
    protected NettyServerTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args, Object responseKey) {
        super(pointcutProperties, thiz, args);
        expectResponse(null, responseKey);
    }

    /**
     * The response, and the key its completion is reported with, once known.
     */
    public void expectResponse(Object response, Object responseKey) {
        if (response != null) {
            setDTResponseHeader(new ReactiveHttpResponse(response));
        }
        if (responseKey != null && waiting == null && httpReq != null) {
            waiting = new Waiting(this, responseKey);
            waiting.setCallbackObj(responseKey);
        }
    }

    /**
     * The response of that key completed with this status (below 0: the response object's).
     */
    public static void complete(Object responseKey, int status, Object response) {
        Waiting waiting = find(responseKey);
        if (waiting != null) {
            AsyncTracerService.getInstance().evictTracker(responseKey.hashCode());
            waiting.root.onResponse(status < 0 ? ReactiveHttpResponse.getStatus(response) : status, response);
        }
    }

    /**
     * The response of that key failed with this error, which its root records; answered 500.
     */
    public static void fail(Object responseKey, Throwable error, Object response) {
        Waiting waiting = find(responseKey);
        if (waiting != null) {
            waiting.root.onError(error);
        }
        complete(responseKey, 500, response);
    }

    /**
     * A step inside a transaction, else the root of the request (its response, the key).
     */
    public static Tracker startRequest(PointcutProperties pointcutProperties, Object thiz, Object[] args, Object request, Object response) {
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return new DefaultTracker(pointcutProperties, thiz, args);
        }
        return new NettyServerTracker(pointcutProperties, thiz, new ReactiveHttpRequest(request), response, response);
    }

    /**
     * A step inside a transaction; elsewhere work joined to the request awaiting that response,
     * which fails the response when it ends with an exception.
     */
    public static Tracker joinResponse(PointcutProperties pointcutProperties, Object thiz, Object[] args, final Object responseKey) {
        if (SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            return new DefaultTracker(pointcutProperties, thiz, args);
        }
        Waiting waiting = find(responseKey);
        return waiting == null ? null : new CalleeAsyncRootTracker(pointcutProperties, thiz, args, waiting) {
            @Override
            protected void quit() {
                super.quit();
                if (errorCause != null) {
                    fail(responseKey, errorCause, null);
                }
            }
        };
    }

    private static Waiting find(Object responseKey) {
        CallerAsyncRootTracker waiting = responseKey == null ? null : AsyncTracerService.getInstance().getTracker(responseKey.hashCode());
        return waiting instanceof Waiting && ((Waiting) waiting).key == responseKey ? (Waiting) waiting : null;
    }

    private synchronized void onResponse(int status, Object response) {
        if (responded) {
            return;
        }
        responded = true;
        httpRespCode = status;
        if (response != null && httpResp == null) {
            setDTResponseHeader(new ReactiveHttpResponse(response));
        }
        if (awaited) {
            // The root has closed: its time and response headers are those of now.
            updateTotalTime(System.currentTimeMillis());
            respHeaders = recordHttpResponseHeaders(httpResp);
            waiting.responded();
        }
    }

    private synchronized void onError(Throwable error) {
        if (errorCause == null && !responded) {
            errorCause = error;
            if (awaited) {
                // The root has closed: the error goes straight into its transaction's error records.
                JavaAgentAPIHandler.handleException(System.currentTimeMillis(), error.getMessage(), error, ErrorRecordRegistry.getInstance().getErrorRecordBag(getTraceID()));
            }
        }
    }

    /**
     * An exception leaving the handling method is answered 500; else an incomplete response is
     * awaited by the response step.
     */
    @Override
    protected void quit() {
        if (isErroneous() && !responded && waiting != null) {
            complete(waiting.key, 500, null);
        }
        if (!responded && waiting != null) {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            waiting.startWaiting();
            if (seqSpace.transformTracker(waiting) == waiting) {
                waiting.quit(Opcodes.RETURN, null);
                seqSpace.cleanAndUpdate(waiting);
                synchronized (this) {
                    awaited = true;
                    if (responded) {
                        waiting.responded();
                    }
                }
            }
        }
        super.quit();
    }

    /**
     * Whether the response has completed or is awaited.
     */
    protected boolean isResponseTracked() {
        return responded || awaited;
    }

    /**
     * Work joined to it from other threads is linked under it but does not end it.
     */
    private static final class Waiting extends CallerAsyncRootTracker {
        private final NettyServerTracker root;
        private final Object key;

        Waiting(NettyServerTracker root, Object key) {
            super(new BasicPointcutProperties(key.getClass().getName(), "response"), null, null);
            this.root = root;
            this.key = key;
        }

        @Override
        public void markCompleted(Object result) {
        }

        /**
         * It runs from the end of the handling method.
         */
        void startWaiting() {
            startTime = System.currentTimeMillis();
        }

        void responded() {
            super.markCompleted(null);
        }

        @Override
        public String getSequenceName() {
            return root.getSequenceName();
        }

        @Override
        public String getTraceID() {
            return root.getTraceID();
        }
    }
}

package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;

/**
 * Root of a web transaction on an integration server (Synapse, webMethods), which runs a service
 * for a request on a worker of its own. It supplies its request itself: the server's request
 * object read as ReactiveHttpRequest reads one, or the URL and method the service is called by.
 */
public class IntegrationServerTracker extends WebSeqRootTracker {

    public IntegrationServerTracker(PointcutProperties pointcutProperties, Object thiz, Object request, String url, String method) {
        super(pointcutProperties, thiz, null);
        if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
            httpReq = new ReactiveHttpRequest(request, url, method);
            readRequest();
        }
    }

    /**
     * The reply goes out later from another worker; a failed service is answered 500.
     */
    @Override
    protected void quit() {
        if (isErroneous()) {
            httpRespCode = 500;
        }
        super.quit();
    }
}

package com.calvodex.apminsight.agent.trackers.netty;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;

/**
 * Root of a web transaction opened when a Netty channel handler reads an HTTP request, before the
 * server has made its request and response objects: SequenceSpace leaves the sampling and URL
 * filtering to the NettyServerTracker the server then opens inside it, which gives this root its
 * response (expectResponse).
 */
public class ChannelDuplexTracker extends NettyServerTracker {

    public ChannelDuplexTracker(PointcutProperties pointcutProperties, Object thiz, Object request) {
        super(pointcutProperties, thiz, new ReactiveHttpRequest(request), null, null);
    }
}

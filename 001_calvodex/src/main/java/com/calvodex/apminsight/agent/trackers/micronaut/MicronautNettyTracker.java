package com.calvodex.apminsight.agent.trackers.micronaut;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

/**
 * Root of a request Micronaut's Netty server routes (request in args[1], the connection's outbound
 * access last, the key of its response). The response object comes only when Micronaut
 * writes it, so the distributed-tracing response header is added then.
 */
public class MicronautNettyTracker extends NettyServerTracker {

    public MicronautNettyTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args, args[args.length - 1]);
    }

    /**
     * False when the response neither completed nor could be awaited: SequenceSpace then drops
     * the transaction rather than report it without its outcome.
     */
    public boolean isTrackingComplete() {
        return isResponseTracked();
    }
}

package com.calvodex.apminsight.agent.trackers.httpclient;

import java.util.Map;

/**
 * A tracker of an outgoing HTTP (or gRPC) call.
 */
public interface IHttpClientTracker {

    /**
     * Whether the callee is monitored as well: it answered with its DT data.
     */
    boolean isDTCall();

    /**
     * The callee's DT data (s_time, t_name, instance_id), or null.
     */
    Map getDTdata();
}

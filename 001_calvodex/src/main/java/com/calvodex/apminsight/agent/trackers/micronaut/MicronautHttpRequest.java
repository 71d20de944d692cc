package com.calvodex.apminsight.agent.trackers.micronaut;

import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;

/**
 * The request Micronaut's HTTP server routes: the Netty request (Micronaut 4) or Micronaut's own
 * HttpRequest (getUri, getMethodName, getHeaders, getRemoteAddress).
 */
public class MicronautHttpRequest extends ReactiveHttpRequest {

    public MicronautHttpRequest(Object request) {
        super(request);
    }
}

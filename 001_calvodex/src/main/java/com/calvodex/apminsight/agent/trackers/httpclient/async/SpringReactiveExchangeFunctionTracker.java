package com.calvodex.apminsight.agent.trackers.httpclient.async;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpCallInfo;

/**
 * A Spring WebClient exchange (ExchangeFunction.exchange(ClientRequest)). It waits under the
 * request's hash code, where SpringReactiveWebClientInterceptorDefinition completes it with the
 * ClientResponse once the response is read. Its span id is the one of the request's traceparent
 * header (the callee's parent span).
 */
public class SpringReactiveExchangeFunctionTracker extends AsyncHttpCallTracker {

    public SpringReactiveExchangeFunctionTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args, args[0], null, args[0], DistributedTracingHeaders.spanId(HttpCallInfo.invoke(args[0], "headers")));
    }
}

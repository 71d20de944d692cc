package com.calvodex.apminsight.agent.trackers.httpclient.async;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

/**
 * A Spring WebClient exchange (ExchangeFunction.exchange(ClientRequest)). It waits under the
 * request's hash code, where SpringReactiveWebClientInterceptorDefinition completes it with the
 * ClientResponse once the response is read.
 */
public class SpringReactiveExchangeFunctionTracker extends AsyncHttpCallTracker {

    public SpringReactiveExchangeFunctionTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args, args[0], null, args[0]);
    }
}

package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;

/**
 * Root of a web transaction that enters through a servlet or filter call, whose first two arguments
 * are the request and the response. It adds what the servlet API tells of the exchange: the
 * request's size, and at the end the response's status and size.
 */
public class ServletRequestTracker extends WebSeqRootTracker {

    public ServletRequestTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        if (httpReq instanceof ServletHttpRequest) {
            try {
                httpRequestSize = ((ServletHttpRequest) httpReq).getContentLength();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Set by WebSeqResponseCodeInterceptorDefinition when the application sets the status.
     */
    public void setHttpRespCode(int httpRespCode) {
        this.httpRespCode = httpRespCode;
    }

    @Override
    protected void quit() {
        if (httpResp instanceof ServletHttpResponse) {
            ServletHttpResponse response = (ServletHttpResponse) httpResp;
            try {
                httpRespCode = response.getStatus();
                httpBytesWritten = response.getContentLength();
            } catch (Exception e) {
                // Before Servlet 3.0: the code stays as WebSeqResponseCodeInterceptorDefinition set it.
            }
        }
        // An exception leaving the call is answered 500 by the container once the call has ended.
        if (isErroneous() && httpRespCode < 400) {
            httpRespCode = 500;
        }
        super.quit();
    }
}

package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.util.Map;

/**
 * An outgoing call through a synchronous HTTP client (JDK HttpClient, HttpURLConnection, Apache
 * HttpClient, OkHttp, Jetty), counted as HTTP CALL under its server's address with its status code
 * and sizes. Outside a transaction the call starts a background transaction of its own, named
 * after the host and path.
 */
public class JavaHttpClientTracker extends CustomAPITracker implements IHttpClientTracker, IExternalTracker {

    private final HttpCallInfo call;

    /**
     * Where the status and headers are read at exit; null: the object the call returns.
     */
    private final Object responseSource;

    public JavaHttpClientTracker(HttpClientPointcutProperties pointcutProperties, Object thiz, Object[] args) {
        this(pointcutProperties, thiz, args, args != null && args.length > 0 ? args[0] : null, null, null);
    }

    /**
     * url null: taken from the request.
     */
    public JavaHttpClientTracker(HttpClientPointcutProperties pointcutProperties, Object thiz, Object[] args, Object request, String url, Object responseSource) {
        super(pointcutProperties, thiz, args);
        call = new HttpCallInfo(request, url);
        this.responseSource = responseSource;
    }

    /**
     * A client that throws on an error status (HttpURLConnection on 404) still got an answer: the
     * call counts its status code, not an error.
     */
    @Override
    public void quit(int opCode, Object returnObj) {
        boolean thrown = opCode == Opcodes.ATHROW;
        call.readResponse(responseSource != null ? responseSource : (thrown ? null : returnObj));
        super.quit(thrown && call.getStatusCode() >= 0 ? Opcodes.RETURN : opCode, returnObj);
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        if (seqHeader.getRootTracker() == this) {
            super.generateMetric(seqHeader, childDuration, metricData);
        }
        call.record(metricData, getComponent(), Math.max(getDuration() - childDuration, 0), errorCause != null && !propagatedError);
        return true;
    }

    @Override
    public Map<String, Object> getEntryMetric() {
        return call.putEntry(super.getEntryMetric());
    }

    /**
     * The client's own calls below this one (redirects, delegating clients) are not tracked again.
     */
    @Override
    public boolean isLeafTracker() {
        return true;
    }

    @Override
    protected String assignSequenceName() {
        hasMetric = true;
        return call.getName();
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

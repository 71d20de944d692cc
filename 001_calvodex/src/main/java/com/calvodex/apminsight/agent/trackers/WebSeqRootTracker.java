/*
 * Wraps an incoming HTTP request as the root of a web transaction trace. The constructor acts only
 * when no tracker is yet running on the thread. It adapts the framework's request argument into a
 * ServerHttpRequest, resolves the context path, reads the tracing, origin, RUM and synthetic
 * headers, and may add a distributed-tracing response header. assignSequenceName later turns the
 * request URL and method into the transaction name. quit captures parameters, remote IP and
 * response headers, then drops the request. getContextualMetrics packages these fields for
 * reporting, with header and parameter maps capped at 30 entries.
 */
package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.api.CustomTracker;
import com.calvodex.apminsight.agent.config.AppNameDetector;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.http.HttpParamsObfuscator;
import com.calvodex.apminsight.agent.trackers.http.IntegrationServerTracker;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;
import com.calvodex.apminsight.agent.trackers.http.ServletHttpRequest;
import com.calvodex.apminsight.agent.trackers.http.ServletHttpResponse;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautHttpRequest;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautNettyTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONValue;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class WebSeqRootTracker extends AbstractRootTracker {

    /**
     * Live request adapter, set only in the constructor and cleared at the end of quit, so code
     * running after quit must read the captured fields instead.
     */
    protected ServerHttpRequest httpReq;
    /**
     * Assigned in setDTResponseHeader and read in quit to collect response headers.
     */
    protected ServerHttpResponse httpResp;
    protected String httpMethod = null;
    /**
     * Cached context path; getContextPath fills it once and then keeps returning the cached value.
     */
    protected String httpContext = null;
    /**
     * Stays null unless quit captured parameters, which needs a request and the input-params
     * recording flag.
     */
    protected HttpParams httpParams = null;
    protected Map<String, List<String>> httpHeaders;
    protected Map<String, List<String>> respHeaders;
    protected String httpHost = null;
    /**
     * httpRespCode, httpBytesWritten and httpRequestSize are not assigned in this class, so the
     * getters return these defaults of 0, -1 and -1 unless a subclass sets them.
     */
    protected int httpRespCode = 0;
    protected long httpBytesWritten = -1;
    protected long httpRequestSize = -1;
    protected String rumTraceId;
    protected String syntheticKey;
    /**
     * True only when the request's tracing id header equals the agent's configured distributed
     * tracing id; it gates the response header added in setDTResponseHeader.
     */
    protected boolean dtHeaderPresent = false;

    public WebSeqRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        try {
            // Only the first tracker on this thread's sequence book wraps the request, so trackers
            // nested inside the same request do not rebuild it. Micronaut passes the request as
            // args[1]; the servlet path takes the request from args[0] and the response from
            // args[1].
            if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0 && args != null && args.length > 0) {
                if (this instanceof MicronautNettyTracker) {
                    httpReq = new MicronautHttpRequest(args[1]);
                } else {
                    // This subclass leaves httpReq null here, so assignSequenceName yields
                    // "unknown" unless the subclass supplies the request itself.
                    if (this instanceof IntegrationServerTracker) {
                        return;
                    }
                    httpReq = new ServletHttpRequest(args[0]);
                }
                readRequest();
                if (!(this instanceof MicronautNettyTracker)) {
                    setDTResponseHeader(new ServletHttpResponse(args[1]));
                }
            }
        } catch (Throwable th) {
            // Any failure, including an argument array shorter than expected, is only logged, and
            // the tracker continues with whatever fields were already set.
            JavaAgent.logger.warn("Couldn't able to create HttpReq object." + th.getMessage());
        }
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.WEB_HTTP;
    }

    public void setDTResponseHeader(ServerHttpResponse response) {
        try {
            // The response is stored even when no header is added, so that quit can still read the
            // response headers.
            httpResp = response;
            ContextInfo context = ContextInfoManager.getInstance().getContextInfoIfPresent(httpContext);
            // The header is added only when the context is registered and active, tracing is
            // enabled for it, and the incoming id matched; the value is JSON with s_time, t_name
            // and instance_id.
            if (context != null && context.isActive() && context.getConfig().isDistributedTracingEnabled() && isDTHeaderPresent()) {
                Map<String, Object> dtData = new HashMap<>();
                dtData.put("s_time", startTime);
                dtData.put("t_name", getSequenceNameSpace());
                dtData.put("instance_id", context.getInstanceID());
                response.addHeader("X-Site24x7-DT-Data", JSONObject.toJSONString(dtData));
                JavaAgent.logger.debug("[DistributedTracing] Adding response header, url " + getSequenceName() + " DT-DATA:" + dtData);
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "Exception while setting dt response header : ", th.getMessage());
        }
    }

    @Override
    protected void quit() {
        // The parent's quit runs first, then the request is read one last time before the
        // reference is dropped.
        super.quit();
        // Parameter capture is skipped for intercepted class names containing "/jersey/" and
        // whenever input-param recording is off in the thread's config.
        if (httpReq != null && !(pointcutProperties.getInterceptedClassName().contains("/jersey/")) && SequenceSpace.SEQUENCE_BOOK.get().getConfig().getWebSeqConfig().isRecordSequenceTraceInputParams()) {
            httpParams = new WebSeqRootTracker.HttpParams(httpReq, getSequenceName());
        }

        if (httpReq != null) {
            String remoteIP = null;
            try {
                remoteIP = httpReq.getRemoteIP();
            } catch (Exception e) {
                JavaAgent.logger.error("Unable to fetch request source IP for " + seqName, e);
            }
            // The remote IP becomes a custom parameter only when it was actually obtained.
            if (remoteIP != null) {
                CustomTracker.addParameter("Remote IP", remoteIP);
            }
        }
        // The transaction is open here (not yet while the constructor reads the header), so the
        // synthetic key becomes one of its custom parameters.
        if (syntheticKey != null) {
            CustomTracker.addParameter("Site24x7SyntheticKey", syntheticKey);
        }

        if (httpResp != null) {
            try {
                respHeaders = recordHttpResponseHeaders(httpResp);
            } catch (Throwable th) {
                JavaAgent.logger.warn("Unable to get response headers for " + seqName, th);
            }
        }

        // Both header maps are capped here, and capped again in normalizeHttpAttributes.
        httpHeaders = truncateHeadersMap(httpHeaders, "http request");
        respHeaders = truncateHeadersMap(respHeaders, "http response");
        // After this, assignSequenceName and getContextPath can no longer consult the request.
        httpReq = null;
    }

    protected void readRequest() {
        // The context path is resolved first because the RUM and header-capture steps look
        // up the context by it, and DT presence must be known before setDTResponseHeader
        // checks it.
        httpContext = getContextPath();
        setDTReqHeaderPresence();
        getAndUpdateOriginValue();
        recordHttpHeaders();
    }

    @Override
    public String getSequenceNameSpace() {
        return getSequenceType().getSequenceNamespacePrefix() + getSequenceName();
    }

    @Override
    protected String assignSequenceName() {
        // The early return leaves hasMetric untouched, so only named requests are marked as
        // producing a metric.
        if (httpReq == null) {
            seqName = "unknown";
            return seqName;
        }
        httpContext = getContextPath();
        WebSequenceConfig webSeqConfig = ContextInfoManager.getInstance().getContextInfoOrDefault(httpContext).getConfig().getWebSeqConfig();
        try {
            URL url = new URL(httpReq.getRequestURL());// req_url
            //set host in root sequence.
            httpHost = StringUtils.truncateString(url.getHost(), 256);
            // Until the agent is verified, each request may set the application name from the
            // host, but only when auto detection is on and no name is set. It may also set the
            // server port, but only while that port is still -1.
            if (!JavaAgent.getInstance().getAgentConfig().agentVerified) {
                try {
                    if (JavaAgent.getInstance().getAgentConfig().isAutoAppNameDetectionEnabled() && StringUtils.isEmptyString(JavaAgent.getInstance().getAgentConfig().getApplicationName())) {
                        AppNameDetector.setAppNamefromReqURL(url.getHost());
                    }
                } catch (Exception e) {
                    JavaAgent.logger.warn("Unable to get host from request url.");
                }
                try {
                    int thisPort = url.getPort();
                    if (JavaAgent.getInstance().getAgentConfig().getAgentServerPort() == -1) {
                        JavaAgent.getInstance().getAgentConfig().setAgentServerPort(thisPort);

                    }
                } catch (Exception e) {
                    JavaAgent.logger.warn("Unable to get port from request url.");
                }
            }

            unnormalizedSeqName = url.getPath();
            // A bare "/" has length 1 and is kept as is.
            if (unnormalizedSeqName.length() > 1 && unnormalizedSeqName.startsWith("/")) {
                unnormalizedSeqName = unnormalizedSeqName.substring(1);
            }
            seqName = SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
            if (webSeqConfig.canSeqNamingUseRequestURL()) {
                String hostPart = url.getHost() + (url.getPort() != -1 ? (":" + url.getPort()) : "") + "/";
                unnormalizedSeqName = hostPart + unnormalizedSeqName;
                seqName = hostPart + seqName;
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("could not able to get requestURL. Exception: " + e.getMessage());
            // On a malformed URL the method prefix below still applies, so the name becomes, for
            // example, "GET - unknown".
            seqName = "unknown";
        }
        try {
            // If reading the method fails, httpMethod stays null and the name carries no method
            // prefix.
            httpMethod = httpReq.getMethod();
            if (webSeqConfig.seqNamingUseMethodName()) {
                unnormalizedSeqName = httpMethod + " - " + unnormalizedSeqName;
                seqName = httpMethod + " - " + seqName;
            }
        } catch (Exception e) {
        }
        hasMetric = true;
        return seqName;
    }

    @Override
    public String getContextPath() {
        try {
            // Resolution order: the cached value, then the request's context path if context
            // monitoring is enabled, otherwise ""; a failed lookup also yields "".
            httpContext = (httpContext != null ? httpContext : (httpReq != null && JavaAgent.getInstance().agentConfig.isContextMonitoringEnabled()) ? httpReq.getContextPath() : "");
        } catch (Exception e) {
            JavaAgent.logger.warn("Error getting context path for transaction. Exception: " + e.getMessage());
            httpContext = "";
        }
        return httpContext;
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        // Erroneous requests record only their duration. The others are scored against the Apdex
        // threshold and tolerance threshold from the sequence header's application config. The
        // return value tells the caller whether data was recorded.
        if (hasMetric) {
            if (isErroneous()) {
                ((ApdexMetric) metricData).recordErroneousData(getDuration());
            } else {
                ((ApdexMetric) metricData).recordData(getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexToleranceThreshold());
            }
        }
        return hasMetric;
    }

    protected void recordHttpHeaders() {
        // The RUM, synthetic and traceparent headers are read even when general header capture is
        // disabled.
        recordRUMSpecificHeaders();
        recordSyntheticMonitoringHeader();
        recordOpenTelemetryDTHeader();
        WebSequenceConfig config = ContextInfoManager.getInstance().getContextInfoOrDefault(httpContext).getConfig().getWebSeqConfig();
        if (!config.isCaptureHttpHeadersEnabled()) {
            return;
        }
        try {
            Pattern excludePattern = config.getExcludeHttpHeadersPattern();
            List<String> headersPresent = httpReq.getHeaderNames();
            for (String header : headersPresent) {
                // The exclusion pattern must match the whole header name to drop it, and only the
                // first value of each header is kept, as a one-element list.
                if (!excludePattern.matcher(header).matches()) {
                    // The map is created lazily, so it stays null when nothing is captured, and
                    // getContextualMetrics then omits it.
                    if (httpHeaders == null) {
                        httpHeaders = new HashMap<>();
                    }
                    httpHeaders.put(header, Collections.singletonList(httpReq.getHeader(header)));
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "Couldn't extract HTTP request headers. ", e.getMessage());
        }
    }

    private void recordOpenTelemetryDTHeader() {
        try {
            // For a traceparent such as "00-abc-def-01", traceid becomes "abc" and parentSpanId
            // becomes "def". A missing header throws and is ignored. Because this runs after the
            // RUM step, a traceparent overrides a RUM trace id.
            String[] ids = httpReq.getHeader("traceparent").split("-");
            traceid = ids[1];
            parentSpanId = ids[2];
        } catch (Exception e) {
        }
    }

    private void recordSyntheticMonitoringHeader() {
        try {
            syntheticKey = httpReq.getHeader("Site24x7SyntheticKey");
            if (syntheticKey != null) {
                // A synthetic key forces sampling to be bypassed for every transaction recorded on
                // this thread's sequence book.
                SequenceSpace.SEQUENCE_BOOK.get().setBypassSampling(true); // forced for the thread
                JavaAgent.logger.trace("Received Synthetic key '{}' for txn '{}'", syntheticKey, getSequenceName());
            }
        } catch (Exception e) {
        }
    }

    private void recordRUMSpecificHeaders() {
        try {
            String appKey = httpReq.getHeader("X-SITE24X7-RUM-APPKEY");
            ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(httpContext);
            // The RUM app key is registered only for a known, active context, while the RUM trace
            // id below is applied regardless of context.
            if (appKey != null && contextInfo != null && contextInfo.isActive()) {
                contextInfo.addRumAppKey(appKey);
                JavaAgent.logger.trace("Received RUM appKey '{}' for txn '{}' for context '{}'", appKey, getSequenceName(), contextInfo.getContextName());
            }
        } catch (Exception ignored) {
        }
        try {
            String rumTraceId = httpReq.getHeader("X-SITE24X7-RUM-TRACEID");
            if (rumTraceId != null) {
                traceid = rumTraceId;
                JavaAgent.logger.trace("Received RUM traceId '{}' for txn '{}'", rumTraceId, getSequenceName());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        // Insertion order is kept. http_method_name is always present, even as null; the other
        // entries appear only when non-null.
        Map<String, Object> xtraMetrics = new LinkedHashMap<>(4, 1);
        xtraMetrics.put("http_method_name", httpMethod);
        if (httpParams != null) {
            xtraMetrics.put("http_query_str", httpParams.queryString);
            xtraMetrics.put("http_input_params", httpParams.paramMap);
        }
        if (httpHeaders != null) {
            xtraMetrics.put("http_headers", httpHeaders);
        }
        if (respHeaders != null) {
            xtraMetrics.put("http_resp_headers", respHeaders);
        }
        if (traceid != null) {
            xtraMetrics.put("trace_id", traceid);
        }
        if (syntheticKey != null) {
            xtraMetrics.put("Site24x7SyntheticKey", syntheticKey);
        }
        return xtraMetrics;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public Map<String, List<String>> getHttpHeaders() {
        return httpHeaders;
    }

    public String getQueryString() {
        // Returns null when quit did not capture parameters.
        if (httpParams == null) {
            return null;
        }
        return httpParams.queryString;
    }

    public Map<String, List<String>> getHttpParams() {
        if (httpParams == null) {
            return null;
        }
        return httpParams.paramMap;
    }

    public boolean isDTHeaderPresent() {
        return dtHeaderPresent;
    }

    public void setDTReqHeaderPresence() {
        try {
            String dtReqHeaderValue = httpReq.getHeader("X-Site24x7-Id");
            // An empty or mismatching header leaves the flag false; a match also marks the
            // thread's sequence book.
            if (!StringUtils.isEmptyString(dtReqHeaderValue) && dtReqHeaderValue.equals(JavaAgent.getInstance().agentConfig.getDistributedTracingId())) {
                dtHeaderPresent = true;
                SequenceSpace.SEQUENCE_BOOK.get().setDtHeaderPresent(true);
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("Unable to set distributed tracing request header value. Exception: " + e.getMessage());
        }
    }

    public void getAndUpdateOriginValue() {
        try {
            String origin = httpReq.getHeader("X-Site24x7-Origin");
            if (!StringUtils.isEmptyString(origin)) {
                // The header is expected as a JSON object, for example {"flow":"x","async":true}.
                // Anything that does not parse to an object throws, and the exception is logged.
                // async counts only as a JSON boolean true, so the string "true" gives false.
                JSONObject json = (JSONObject) JSONValue.parse(origin);
                String flowValue = (String) json.get("flow");
                boolean isAsync = Boolean.TRUE.equals(json.get("async"));
                // The flow value is passed to the sequence book only when it is non-empty.
                if (!StringUtils.isEmptyString(flowValue)) {
                    SequenceSpace.SEQUENCE_BOOK.get().setRecdOriginValue(flowValue, isAsync);
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("Unable to get transaction flow header. Exception: " + e.getMessage());
        }
    }

    public String getMethod() {
        return httpMethod;
    }

    public Map<String, List<String>> getRequestHttpHeaders() {
        return httpHeaders;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return respHeaders;
    }

    public String getHttpHost() {
        return httpHost;
    }

    protected Map<String, List<String>> recordHttpResponseHeaders(ServerHttpResponse response) {
        if (response == null) {
            return null;
        }
        // Filtering depends on the context path, so the context's own header rules apply.
        return response.getFilteredHeaders(httpContext);
    }

    public void normalizeHttpAttributes() {
        httpHost = StringUtils.truncateString(httpHost, 256);
        httpHeaders = truncateHeadersMap(httpHeaders, "http request");
        respHeaders = truncateHeadersMap(respHeaders, "http response");
        if (httpParams != null) {
            httpParams.queryString = StringUtils.truncateString(HttpParamsObfuscator.obfuscate(httpParams.queryString), SequenceSpace.SEQUENCE_BOOK.get().getConfig().getWebSeqConfig().getMaxHttpQueryStringLength());
            httpParams.paramMap = httpParams.truncateHttpParamEntries();
        }
    }

    private Map<String, List<String>> truncateHeadersMap(Map<String, List<String>> headers, String headerType) {
        if (headers == null) {
            return null;
        }
        // The result is a HashMap, so original order is lost, and two keys whose first 256
        // characters match collapse into one entry, with the later one winning.
        Map<String, List<String>> truncatedHeaders = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // The size check runs before each insert, so at most 30 entries are kept; entries with
            // a null value list are skipped and do not count.
            if (truncatedHeaders.size() >= 30) {
                JavaAgent.logger.debug("Truncating {} headers for sequence {} as it exceeded max size of {}", headerType, seqName, 30);
                break;
            }
            if (entry.getValue() != null) {
                String truncatedKey = StringUtils.truncateString(entry.getKey(), 256);
                // Each value list is trimmed with limits of 10 values and 1024 characters per
                // value.
                List<String> truncatedValues = StringUtils.truncateStringListWithValueSize(entry.getValue(), 10, 1024);
                truncatedHeaders.put(truncatedKey, truncatedValues);
            }
        }
        return truncatedHeaders;
    }

    protected static class HttpParams {
        private String queryString;
        private Map<String, List<String>> paramMap;

        /**
         * Parameters are read right away, while the request is still live in quit.
         */
        public HttpParams(ServerHttpRequest httpReq, String seqName) {
            captureHttpParams(httpReq, seqName);
        }

        private void captureHttpParams(ServerHttpRequest httpReq, String seqName) {
            try {
                // The encoding is set before any parameter is read, because a servlet container
                // applies it only before it first parses the parameters.
                httpReq.setCharacterEncoding(JavaAgent.getInstance().getAgentConfig().getCharsetEncoding());
            } catch (Exception ex) {
                JavaAgent.logger.log(Level.WARN, "Unable to set '{}' as CharacterEncoding for sequence {}. Exception: " + ex.getCause());
            }
            try {
                queryString = httpReq.getQueryString();
                Map<String, String[]> paramMap = httpReq.getParameterMap();
                // With no parameters, paramMap stays null but the query string is still kept.
                if (paramMap == null || paramMap.isEmpty()) {
                    return;
                }
                this.paramMap = new LinkedHashMap<>(paramMap.size());
                for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
                    // The container's iteration order is preserved, so the first 30 parameters are
                    // kept and the rest are dropped.
                    if (this.paramMap.size() >= 30) {
                        JavaAgent.logger.debug("Truncating http params for sequence {} as it exceeded max size of {}", seqName, 30);
                        return;
                    }
                    // Arrays.asList wraps the container's value array as a fixed-size list rather
                    // than copying it.
                    this.paramMap.put(entry.getKey(), Arrays.asList(entry.getValue()));
                }
            } catch (Exception e) {
                JavaAgent.logger.warn("Unable to get HttpParam metrics." + e.getLocalizedMessage());
            }
        }

        public Map<String, List<String>> truncateHttpParamEntries() {
            if (paramMap == null || paramMap.isEmpty()) {
                // A null or empty map is returned unchanged rather than replaced.
                return paramMap;
            }
            Map<String, List<String>> truncatedMap = new LinkedHashMap<>(paramMap.size());
            for (Map.Entry<String, List<String>> entry : paramMap.entrySet()) {
                String truncatedKey = StringUtils.truncateString(entry.getKey(), 256);
                List<String> truncatedValues = StringUtils.truncateStringListWithValueSize(HttpParamsObfuscator.obfuscate(truncatedKey, entry.getValue()), 10, 1024);
                truncatedMap.put(truncatedKey, truncatedValues);
            }
            return truncatedMap;
        }
    }

    public String getSyntheticKey() {
        return syntheticKey;
    }

    public int getHttpRespCode() {
        return httpRespCode;
    }


    public long getHttpBytesWritten() {
        return httpBytesWritten;
    }

    public long getHttpRequestSize() {
        return httpRequestSize;
    }
}

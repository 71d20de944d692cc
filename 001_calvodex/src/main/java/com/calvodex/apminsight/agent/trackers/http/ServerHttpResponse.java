package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The response of a web transaction as WebSeqRootTracker uses it: it adds the distributed-tracing
 * header and reads the headers to report.
 */
public abstract class ServerHttpResponse {

    public abstract void addHeader(String name, String value);

    protected abstract Collection<String> getHeaderNames();

    protected abstract Collection<String> getHeaders(String name);

    /**
     * The response headers the web settings of the context let through (capture on, name not
     * excluded), or null when header capture is off.
     */
    public Map<String, List<String>> getFilteredHeaders(String contextPath) {
        WebSequenceConfig config = ContextInfoManager.getInstance().getContextInfoOrDefault(contextPath).getConfig().getWebSeqConfig();
        if (!config.isCaptureHttpHeadersEnabled()) {
            return null;
        }
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        for (String name : getHeaderNames()) {
            if (!config.getExcludeHttpHeadersPattern().matcher(name).matches()) {
                headers.put(name, new ArrayList<String>(getHeaders(name)));
            }
        }
        return headers;
    }
}

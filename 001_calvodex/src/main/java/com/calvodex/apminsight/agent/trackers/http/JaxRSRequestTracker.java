package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;

/**
 * Root of a web transaction that reaches a REST resource (JAX-RS, Jersey, Restlet) with no servlet
 * call before it on the thread: there is no request to wrap, so it is named by the HTTP method and
 * the path the framework gives, as WebSeqRootTracker names a servlet request by its URL path.
 */
public class JaxRSRequestTracker extends WebSeqRootTracker {
    private final String path;

    public JaxRSRequestTracker(BasicPointcutProperties pointcutProperties, String httpMethod, String path) {
        super(pointcutProperties, null, null);
        this.httpMethod = httpMethod;
        this.path = path;
    }

    @Override
    protected String assignSequenceName() {
        if (path == null) {
            return super.assignSequenceName();
        }
        unnormalizedSeqName = path.length() > 1 && path.startsWith("/") ? path.substring(1) : path;
        seqName = SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
        if (httpMethod != null && ContextInfoManager.getInstance().getContextInfoOrDefault(getContextPath()).getConfig().getWebSeqConfig().seqNamingUseMethodName()) {
            unnormalizedSeqName = httpMethod + " - " + unnormalizedSeqName;
            seqName = httpMethod + " - " + seqName;
        }
        hasMetric = true;
        return seqName;
    }
}

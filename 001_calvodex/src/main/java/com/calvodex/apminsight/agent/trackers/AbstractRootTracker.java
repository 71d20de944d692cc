package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceNameChanger;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.UUIDGenerator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every transaction root. The name is assigned once, on first use, by
 * assignSequenceName and then passed through the merge patterns; a custom name set through the
 * API wins over it. Nested in another transaction, a root tracker counts as a plain tracker.
 */
public abstract class AbstractRootTracker extends DefaultTracker implements RootTracker {

    protected String seqName;

    protected String unnormalizedSeqName;

    /**
     * Taken from a traceparent (or RUM) header by web roots, else generated on first use.
     */
    protected String traceid;

    /**
     * Set by assignSequenceName when the root produces a transaction metric.
     */
    protected boolean hasMetric;

    private boolean nameAssigned;

    private String customSeqName;

    public AbstractRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    public String getSequenceNameSpace() {
        return getSequenceType().getSequenceNamespacePrefix() + getSequenceName();
    }

    protected abstract String assignSequenceName();

    public abstract SequenceType getSequenceType();

    public abstract String getContextPath();

    /**
     * Names the transaction before subclasses release what the name is built from.
     */
    @Override
    protected void quit() {
        getSequenceName();
        super.quit();
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        if (seqHeader.getRootTracker() != this) {
            return super.generateMetric(seqHeader, childDuration, metricData);
        }
        if (hasMetric && isErroneous()) {
            ((ResponseTimeMetric) metricData).recordErroneousData(getDuration());
        } else if (hasMetric) {
            ((ResponseTimeMetric) metricData).recordData(getDuration());
        }
        return hasMetric;
    }

    public Map<String, Object> getContextualMetrics() {
        Map<String, Object> xtraMetrics = new LinkedHashMap<String, Object>(2);
        xtraMetrics.put("trace_id", getTraceID());
        return xtraMetrics;
    }

    /**
     * Extends the transaction to end at the given time (async work finishing after the root).
     */
    public void updateTotalTime(long endTime) {
        duration = (int) (endTime - startTime);
    }

    public void setNormalizedSequenceNameFromExporter(String name) {
        getSequenceName();
        seqName = name;
    }

    public void setCustomSequenceName(String name) {
        if (!StringUtils.isEmptyString(name)) {
            customSeqName = name;
        }
    }

    public String getSequenceName() {
        if (!nameAssigned) {
            nameAssigned = true;
            String name = assignSequenceName();
            seqName = name == null ? null : SequenceNameChanger.getSequenceName(name);
        }
        return customSeqName != null ? customSeqName : seqName;
    }

    public String getUnnormalizedSeqName() {
        String name = getSequenceName();
        return unnormalizedSeqName != null && customSeqName == null ? unnormalizedSeqName : name;
    }

    /**
     * The sentinel root (no pointcut) has no trace id.
     */
    public String getTraceID() {
        if (traceid == null && pointcutProperties != null) {
            traceid = UUIDGenerator.generateTraceID();
        }
        return traceid;
    }

    public boolean isErrorTxn() {
        return isErroneous();
    }

    /**
     * Simple class name and method of the intercepted call, e.g. "Shop.checkout".
     */
    protected String getDefaultName() {
        String className = pointcutProperties.getInterceptedClassName();
        return className.substring(Math.max(className.lastIndexOf('/'), className.lastIndexOf('.')) + 1) + "." + pointcutProperties.getInterceptedMethodName();
    }
}

/*
 * Lists the metric kinds, each with the display name written into the upload, and maps each kind
 * to the data class its metrics record into.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.metric.MetricConstants;

/**
 * The kind of a Metric; it decides the MetricData the metric holds and its store bucket.
 */
public enum MetricType {
    RESPONSETIME(MetricConstants.TIME),
    APDEX(MetricConstants.APDEX),
    BACKGROUND(MetricConstants.BACKGROUND),
    APP_PARAMS(MetricConstants.AP_METRIC_NAMESPACE),
    JVM(MetricConstants.JVM);

    private final String displayName;

    MetricType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Package-private and called from the Metric constructor; each call returns a new instance.
     */
    MetricData createMetricData() {
        switch (this) {
            case APDEX:
                return new ApdexMetric();
            case BACKGROUND:
                return new ComponentMetric();
            case APP_PARAMS:
                return new AppParamMetric();
            case JVM:
                return new JvmMetric();
            default:
                // RESPONSETIME, and any constant without its own case, gets a ResponseTimeMetric.
                return new ResponseTimeMetric();
        }
    }
}

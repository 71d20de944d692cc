package com.calvodex.apminsight.agent.metrics;

import com.calvodex.org.json.simple.JSONStreamAware;

/**
 * Data held by a Metric; it writes itself into the metric upload.
 */
public interface MetricData extends JSONStreamAware {
}

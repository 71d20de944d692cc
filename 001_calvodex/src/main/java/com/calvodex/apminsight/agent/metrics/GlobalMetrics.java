package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.metric.MetricConstants;

/**
 * Instance-level metrics. Both belong to every context ("all").
 */
public class GlobalMetrics implements MetricConstants {

    /**
     * The one JVM metric; every store holds this same object.
     */
    public static final Metric I_JVM = new Metric(new MetricName(ALL_CONTEXTS, "", JVM), MetricType.JVM);

    /**
     * Name and type of the background aggregate; each store creates its own data under this name.
     */
    public static final Metric I_BCKGRND = new Metric(new MetricName(ALL_CONTEXTS, BACKGROUND, BACKGROUND), MetricType.BACKGROUND);
}

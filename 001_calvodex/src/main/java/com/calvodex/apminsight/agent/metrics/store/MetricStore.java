/*
 * Contract of one period's metric store: look up or create metrics by context, namespace, name and
 * type, then read them all and clear them.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricType;

import java.util.List;

/**
 * The metrics of one dispatch period.
 */
public interface MetricStore {

    Metric getMetric(String context, String nameSpace, String name, MetricType type, boolean forceCreate);

    Metric findApdexMetric(String nameSpace);

    Metric findBackgroundMetric(String nameSpace);

    List<Metric> getAllMetrics();

    void cleanMetricStore();
}

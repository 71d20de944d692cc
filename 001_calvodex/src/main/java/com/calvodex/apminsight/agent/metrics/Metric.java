/*
 * Pairs a metric's name and type with the data object its type creates, and writes the namespace,
 * name, type display name and data as one JSON object into the upload; the context part of the
 * name is not written.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named metric and its data, written as {"ns", "name", "type", "data"}.
 */
public class Metric implements JSONStreamAware {

    private final MetricName metricName;
    private final MetricType metricType;
    private final MetricData metricData;

    public Metric(MetricName metricName, MetricType metricType) {
        this.metricName = metricName;
        this.metricType = metricType;
        // The type fixes the data class, so each Metric owns a new data object from construction
        // on.
        this.metricData = metricType.createMetricData();
    }

    public MetricName getMetricName() {
        return metricName;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    public MetricData getMetricData() {
        return metricData;
    }

    private Map<String, Object> getDataInMap() {
        // Insertion order keeps the keys in the written order: ns, name, type, data.
        Map<String, Object> map = new LinkedHashMap<String, Object>(4);
        map.put("ns", metricName.getNameSpace());
        map.put("name", metricName.getName());
        map.put("type", metricType.getDisplayName());
        map.put("data", metricData);
        return map;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getDataInMap(), out);
    }

    @Override
    public String toString() {
        return metricName + " " + metricData;
    }
}

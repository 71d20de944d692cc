package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.metric.MetricConstants;

import java.util.Map;

/**
 * Web transaction figures on top of the component data: erroneous requests are counted and timed
 * but get no Apdex score, and their number is written as "apdex_excluded".
 */
public class HTTPMetric extends ComponentMetric {

    protected int apdexExcluded = 0;

    public void recordErroneousData(int responseTime) {
        super.recordErroneousData(responseTime);
        apdexExcluded++;
    }

    public void recordHTTPData(HTTPMetric httpMetric) {
        apdexExcluded += httpMetric.apdexExcluded;
    }

    protected void getHttpMetricDataInMap(Map<String, Object> sack) {
        sack.put(MetricConstants.APDEX_EXCLUDED, apdexExcluded);
    }
}

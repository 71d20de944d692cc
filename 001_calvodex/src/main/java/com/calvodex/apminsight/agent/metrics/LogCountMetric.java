/*
 * Adds fatal and warning log counts on top of the inherited exception-class tracking, and reports
 * both under the logmetric key.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;

import java.util.Map;

public class LogCountMetric extends ExceptionMetric {

    private int fatalLogCount = 0;
    private int warningLogCount = 0;

    public void recordLogCountData(boolean isFatal, ErrorThrowable throwable) {
        if (isFatal) {
            fatalLogCount++;
        } else {
            warningLogCount++;
        }
        recordExceptionData(throwable);
    }

    public void recordLogCountData(LogCountMetric logCountMetric) {
        fatalLogCount += logCountMetric.fatalLogCount;
        warningLogCount += logCountMetric.warningLogCount;
        recordExceptionData(logCountMetric);
    }

    public Map<String, Object> getLogCountDataInMap(Map<String, Object> sack) {
        Map<String, Integer> metricData = getExceptionMetricDataInMap();
        // The map from getExceptionMetricDataInMap is the stored merged map itself once a merge
        // has happened, so these keys remain in it.
        metricData.put("warning", warningLogCount);
        metricData.put("fatal", fatalLogCount);

        sack.put("logmetric", metricData);

        return sack;
    }
}

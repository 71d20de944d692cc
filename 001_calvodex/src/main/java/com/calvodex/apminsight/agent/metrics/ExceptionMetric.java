/*
 * Collects exception class names for a metric, either as a set of up to 20 captured throwables or,
 * after merging other instances, as a per-class count map. recordExceptionData(ErrorThrowable)
 * fills the set, and recordExceptionData(ExceptionMetric) folds another instance's set into
 * exceptionCount. getExceptionMetricDataInMap reports whichever is present, and prefers the merged
 * counts once any merge has happened.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExceptionMetric extends ResponseTimeMetric {
    private static final int MAX_SIZE = 20;
    private static final int AGG_MAX_SIZE = 20;

    /**
     * Stays null until the first merge; once it is non-null, the report switches to the merged
     * counts.
     */
    private Map<String, Integer> exceptionCount = null;
    protected final Set<ErrorThrowable> exceptions = new HashSet<ErrorThrowable>(0) {

        @Override
        public boolean add(ErrorThrowable pThrowable) {
            try {
                if (pThrowable == null) {
                    return false;
                }
            } catch (Throwable e) {

            }
            // Null and anything past the twentieth element are refused with false, so further
            // throwables are dropped once the set is full.
            if (size() >= MAX_SIZE) {
                JavaAgent.logger.debug("ExceptionMetric reached max size: " + MAX_SIZE);
                return false;
            }
            return super.add(pThrowable);
        }
    };

    public void recordExceptionData(ErrorThrowable pointcutThrowable) {
        exceptions.add(pointcutThrowable);
    }

    public void recordExceptionData(ExceptionMetric exceptionMetric) {
        if (exceptionCount == null) {
            exceptionCount = new HashMap<>();
        }
        for (ErrorThrowable error : exceptionMetric.exceptions) {
            String exceptionClass = error.getThrowableClass();
            // A class not yet counted is refused only when the map already holds more than 20
            // keys, so the map can reach 21 keys. The break then also skips the rest of the source
            // set, including classes already counted.
            if (!exceptionCount.containsKey(exceptionClass) && exceptionCount.size() > AGG_MAX_SIZE) {
                JavaAgent.logger.debug("Aggregated ExceptionCount reached max limit: " + AGG_MAX_SIZE);
                break;
            }
            exceptionCount.put(exceptionClass, exceptionCount.getOrDefault(exceptionClass, 0) + 1);
        }
    }

    protected Map<String, Integer> getExceptionMetricDataInMap() {
        if (exceptionCount != null) {
            return exceptionCount;
        }
        // Map that trims keys and sums the values of repeated keys
        Map<String, Integer> metricData = new HashMap<String, Integer>(0) {
            @Override
            public Integer put(String key, Integer value) {
                if (key == null) {
                    return -1;
                }
                key = key.trim();
                // E.g. two throwables of class X: the first put stores 1, and the second finds old
                // value 1 and rewrites the entry as 2.
                Integer old = super.put(key, value);
                if (old != null) {
                    super.put(key, value + old);
                }
                return -1;// never used
            }
        };
        for (ErrorThrowable pThrowable : exceptions) {
            metricData.put(pThrowable.getThrowableClass(), 1);
        }
        return metricData;
    }
}

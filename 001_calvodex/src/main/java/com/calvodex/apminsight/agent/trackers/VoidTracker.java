package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;

/**
 * A tracker that only acts when its method exits (in quit()): SequenceSpace passes it through
 * without putting it into the tree or the counters, so it records no metric.
 */
public abstract class VoidTracker extends AbstractTracker {

    protected VoidTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        return false;
    }
}

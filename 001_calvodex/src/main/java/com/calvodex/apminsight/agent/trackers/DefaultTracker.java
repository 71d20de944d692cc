package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.HandHoldingSpace;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;

/**
 * A plain method tracker: its time, less its children's, counts for its component.
 */
public class DefaultTracker extends AbstractTracker {

    public DefaultTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    /**
     * An error goes to the sequence's error records once: parents it propagates through are only
     * marked as propagated.
     */
    @Override
    protected void quit() {
        SequenceSpace seqSpace = errorCause == null ? null : SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace == null || !seqSpace.isActiveTransaction()) {
            return;
        }
        HandHoldingSpace space = HandHoldingSpace.SPACE.get();
        if (space.isErrorRecorded(errorCause)) {
            // A database tracker's children are dropped unless one of its own class takes its place
            // (SequenceSpace.cleanAndUpdate), so only then does the error stay with a child.
            if (!(this instanceof DatabaseTracker) || getLeafTracker(this).getClass() == getClass()) {
                markAsPropagatedError();
            }
        } else {
            space.setRecordedError(errorCause);
            seqSpace.markSequenceAsErr(errorCause);
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(getComponent(), serverAddress(this), Math.max(getDuration() - childDuration, 0), errorCause != null && !propagatedError);
        return true;
    }

    /**
     * The server address of a call to another server; null for other trackers.
     */
    static String serverAddress(AbstractTracker tracker) {
        return tracker instanceof IExternalTracker ? ((IExternalTracker) tracker).getServerAddress() : null;
    }

    /**
     * Marks this tracker's error as one thrown by a tracker below it; without an error it is a no-op.
     */
    public void markAsPropagatedError() {
        if (errorCause != null) {
            propagatedError = true;
        }
    }
}

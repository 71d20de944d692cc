package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * One loop of an instrumented method. The trackers of its first pass are kept as its subtree;
 * those of later passes are only summed per component and server address (count, exclusive
 * time, errors), and database calls also in their db metric, so a long loop costs no more
 * trackers than one pass and its metrics stay complete. The loop itself is not a call and
 * records no component of its own.
 */
public class LoopTracker extends DefaultTracker {

    private int iterations = 1;

    /**
     * Trackers opened inside the loop and not yet closed.
     */
    private final Stack<OpenTracker> openTrackers = new Stack<OpenTracker>();

    private final Map<List<Object>, int[]> folded = new HashMap<List<Object>, int[]>();

    private final Map<String, ResponseTimeMetric> foldedDb = new HashMap<String, ResponseTimeMetric>();

    public LoopTracker(String className, String methodName, String methodDesc) {
        super(new BasicPointcutProperties(className, methodName), null, null);
    }

    public void iterate() {
        iterations++;
    }

    public void transformChildTracker(DefaultTracker tracker) {
        OpenTracker parent = openTrackers.isEmpty() ? null : openTrackers.peek();
        boolean keep = iterations == 1 && (parent == null || parent.kept);
        if (keep) {
            (parent == null ? this : parent.tracker).appendChild(tracker);
            SequenceSpace.SEQUENCE_BOOK.get().incrementIteratorTrackerCount(tracker instanceof DatabaseTracker ? 2 : (tracker.isExternalTracker() ? 1 : 0));
        }
        openTrackers.push(new OpenTracker(tracker, keep));
    }

    public void cleanAndUpdate(AbstractTracker tracker) {
        if (openTrackers.isEmpty() || openTrackers.peek().tracker != tracker) {
            return;
        }
        OpenTracker closed = openTrackers.pop();
        if (!openTrackers.isEmpty()) {
            openTrackers.peek().childTime += tracker.getDuration();
        }
        if (!closed.kept) {
            List<Object> key = Arrays.<Object>asList(tracker.getComponent(), serverAddress(tracker));
            int[] sums = folded.get(key);
            if (sums == null) {
                sums = new int[3];
                folded.put(key, sums);
            }
            sums[0]++;
            sums[1] += Math.max(tracker.getDuration() - closed.childTime, 0);
            sums[2] += tracker.errorCause != null && !tracker.propagatedError ? 1 : 0;
            String dbMetricName = tracker instanceof DatabaseTracker ? ((DatabaseTracker) tracker).getDbMetricName() : null;
            if (dbMetricName != null) {
                ResponseTimeMetric passes = foldedDb.get(dbMetricName);
                if (passes == null) {
                    passes = new ResponseTimeMetric();
                    foldedDb.put(dbMetricName, passes);
                }
                ((DatabaseTracker) tracker).recordIn(passes);
            }
        }
    }

    /**
     * Worth keeping only if some tracked call ran inside the loop.
     */
    public boolean isTraceable() {
        return child != null || !folded.isEmpty();
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ComponentMetric componentMetric = (ComponentMetric) metricData;
        for (Map.Entry<List<Object>, int[]> entry : folded.entrySet()) {
            int[] sums = entry.getValue();
            // One record per folded call; the time is carried by the first.
            for (int i = 0; i < sums[0]; i++) {
                componentMetric.recordComponentData((Component) entry.getKey().get(0), (String) entry.getKey().get(1), i == 0 ? sums[1] : 0, i < sums[2]);
            }
        }
        for (Map.Entry<String, ResponseTimeMetric> entry : foldedDb.entrySet()) {
            DatabaseTracker.getDbMetric(seqHeader.getContextName(), entry.getKey()).recordData(entry.getValue());
        }
        return true;
    }

    @Override
    public String getTrackerSignature() {
        return "Loop in " + super.getTrackerSignature() + " (" + iterations + " passes)";
    }

    private static final class OpenTracker {
        private final AbstractTracker tracker;
        private final boolean kept;
        private int childTime;

        private OpenTracker(AbstractTracker tracker, boolean kept) {
            this.tracker = tracker;
            this.kept = kept;
        }
    }
}

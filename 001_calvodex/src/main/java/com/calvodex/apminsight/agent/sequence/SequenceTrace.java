/*
 * Builds the trace eagerly in the constructor, so later changes to the header or trackers don't
 * alter it. The constructor copies the header's figures into the ordered info map, then walks the
 * tracker tree through its child and sibling links with toNode. That walk also fills the component
 * counts and the distributed-trace count, so those entries can only go into info after it returns.
 * writeJSONString then writes info and the finished node tree.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.tracing.StackTrace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A transaction trace, taken when the sequence is processed. Written as [info, root node]: info
 * holds the transaction's figures (MetricConstants keys), and each node is
 * [start offset ms, duration ms, signature, component, {entry details}, [child nodes]].
 */
public class SequenceTrace implements MetricConstants, JSONStreamAware {

    private final String contextName;

    private final int traceReason;

    private final Map<String, Object> info = new LinkedHashMap<String, Object>();

    /**
     * Component name to success and failed counts for external trackers; intComponents holds the
     * same for all other counted trackers.
     */
    private final Map<String, Map<String, Integer>> extComponents = new LinkedHashMap<String, Map<String, Integer>>();

    private final Map<String, Map<String, Integer>> intComponents = new LinkedHashMap<String, Map<String, Integer>>();

    private final List<Object> rootNode;

    /**
     * Counted while toNode runs, and added to info only when above zero.
     */
    private int dtCount = 0;

    public SequenceTrace(SequenceHeader sh, int traceReason) {
        this.contextName = sh.getContextName();
        this.traceReason = traceReason;
        RootTracker root = sh.getRootTracker();
        AbstractTracker rootTracker = (AbstractTracker) root;
        String nameSpace = root.getSequenceNameSpace();
        info.put(SEQUENCE_NAME, nameSpace);
        info.put(EXACT_URL, root.getUnnormalizedSeqName());
        info.put(START_TIME, root.getStartTime());
        info.put(RESPONSE_TIME, root.getDuration());
        info.put(THREAD_NAME, sh.getSequenceThreadName());
        info.put(THREAD_ID, sh.getSequenceThreadId());
        info.put(TRACE_REASON, traceReason);
        // A negative value means the figure wasn't measured, so the key is left out; toMillis
        // truncates, so 2,500,000 ns becomes 2 ms.
        if (sh.getSeqCpuTimeInNanoSec() >= 0) {
            info.put(CPU_TIME, TimeUnit.NANOSECONDS.toMillis(sh.getSeqCpuTimeInNanoSec()));
        }
        if (sh.getSeqMemoryAllocInBytes() >= 0) {
            // Bytes to KB by integer division, so 3000 bytes becomes 2.
            info.put(MEMORY_ALLOCATED, sh.getSeqMemoryAllocInBytes() / 1024);
        }
        // A threshold set for this namespace in the agent config overrides the one from the
        // sequence config.
        Integer dropThreshold = JavaAgent.getInstance().getAgentConfig().getDropThreshold(nameSpace);
        info.put(TRACKER_DROP_THRESHOLD, dropThreshold != null ? dropThreshold : sh.getSequenceConfig().getTrackerDropTreshold());
        if (sh.getCustomParams() != null) {
            info.put(CUSTOM_PARAMETERS, sh.getCustomParams());
        }
        if (sh.getErrorRecords() != null && sh.getErrorRecords().size() > 0) {
            List<Map<String, Object>> logInfo = new ArrayList<Map<String, Object>>();
            for (ErrorRecord record : sh.getErrorRecords()) {
                Map<String, Object> log = new LinkedHashMap<String, Object>();
                log.put(LOG_INFO_LOG_TIME, record.getTime());
                log.put(LOG_INFO_LOG_LEVEL, record.getLevel());
                log.put(LOG_INFO_LOG_STRING, record.getMessage());
                log.put(LOG_INFO_LOG_THROWABLE_NAME, record.getThrowable().getThrowableClass());
                log.put(LOG_INFO_LOG_STACKTRACE, record.getThrowable().getStackTrace());
                logInfo.add(log);
            }
            info.put(LOG_INFO, logInfo);
        }
        if (root.getErrorCause() != null) {
            info.put(ERROR_STACKTRACE, new StackTrace(root.getErrorCause().getStackTrace()));
        }
        // Put last among the header's figures, so a contextual metric with the same key replaces
        // the earlier value but keeps that key's position.
        if (root instanceof AbstractRootTracker) {
            info.putAll(((AbstractRootTracker) root).getContextualMetrics());
        }
        // The root's own start is the base, so the root node's offset is 0 and every other offset
        // is relative to the start of the transaction.
        rootNode = toNode(rootTracker, rootTracker.getStartTime(), true, new IdentityHashMap<AbstractTracker, Boolean>());
        if (dtCount > 0) {
            info.put(DISTRIBUTED_TRACE_COUNT, dtCount);
        }
        info.put(EXTERNAL_COMPONENTS_COUNT, extComponents);
        info.put(INTERNAL_COMPONENTS_COUNT, intComponents);
    }

    /**
     * Recursion depth equals tree depth. The identity map records trackers by reference, so
     * distinct trackers that compare equal are still both visited.
     */
    private List<Object> toNode(AbstractTracker tracker, long rootStart, boolean isRoot, Map<AbstractTracker, Boolean> visited) {
        visited.put(tracker, Boolean.TRUE);
        // The root and loop trackers are written as nodes but not counted as components.
        if (!isRoot && !(tracker instanceof LoopTracker)) {
            countComponent(tracker);
        }
        if (tracker instanceof IHttpClientTracker && ((IHttpClientTracker) tracker).isDTCall()) {
            dtCount++;
        }
        List<Object> children = new ArrayList<Object>();
        // A repeated node means a broken link; the walk stops there.
        for (AbstractTracker t = tracker.child; t != null && !visited.containsKey(t); t = t.sibling) {
            children.add(toNode(t, rootStart, false, visited));
        }
        // Element order must match the node layout [offset, duration, signature, component, entry
        // details, children].
        return Arrays.asList(tracker.getStartTime() - rootStart, tracker.getDuration(), tracker.getTrackerSignature(),
                tracker.getPointcutProperties().getComponent().toString(), tracker.getEntryMetric(), children);
    }

    /**
     * A new component name starts with both keys at 0, so both always appear. For example, two
     * successful trackers of a component and one erroneous one give success 2 and failed 1.
     */
    private void countComponent(AbstractTracker tracker) {
        Map<String, Map<String, Integer>> components = tracker.isExternalTracker() ? extComponents : intComponents;
        String name = tracker.getPointcutProperties().getComponent().toString();
        Map<String, Integer> counts = components.get(name);
        if (counts == null) {
            counts = new LinkedHashMap<String, Integer>(2);
            counts.put(COMPONENT_SUCCESS, 0);
            counts.put(COMPONENT_FAILED, 0);
            components.put(name, counts);
        }
        String key = tracker.isErroneous() ? COMPONENT_FAILED : COMPONENT_SUCCESS;
        counts.put(key, counts.get(key) + 1);
    }

    public int getTraceReason() {
        return traceReason;
    }

    public String getContextName() {
        return contextName;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // Info comes first and the root node second.
        JSONArray.writeJSONString(Arrays.asList(info, rootNode), out);
    }

    @Override
    public String toString() {
        // Holds only the info figures, without the node tree.
        return info.toString();
    }
}

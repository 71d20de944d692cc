package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.tracing.StackTrace;
import com.calvodex.apminsight.agent.util.UUIDGenerator;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the transaction's tracker tree. child is the first child, sibling the next sibling
 * once closed (while open, SequenceSpace keeps a back link in it).
 */
public abstract class AbstractTracker implements Tracker {

    public AbstractTracker child;

    public AbstractTracker sibling;

    protected PointcutProperties pointcutProperties;

    protected long startTime;

    protected int duration;

    protected Throwable errorCause;

    /**
     * Set when the error cause was already recorded by a tracker below this one.
     */
    protected boolean propagatedError;

    protected String parentSpanId;

    private String spanId;

    protected AbstractTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        this.pointcutProperties = pointcutProperties;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Called when the intercepted method exits: opCode is the JVM return opcode, or ATHROW with
     * the Throwable as returnObj.
     */
    public void quit(int opCode, Object returnObj) {
        duration = (int) (System.currentTimeMillis() - startTime);
        if (opCode == Opcodes.ATHROW && returnObj instanceof Throwable) {
            errorCause = (Throwable) returnObj;
        }
        quit();
    }

    protected abstract void quit();

    /**
     * Records this tracker into the transaction's metric data; childDuration is the time of its
     * children. Returns whether data was recorded.
     */
    public abstract boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData);

    /**
     * The deepest tracker reached by following first children.
     */
    public static AbstractTracker getLeafTracker(AbstractTracker tracker) {
        while (tracker.child != null) {
            tracker = tracker.child;
        }
        return tracker;
    }

    /**
     * Links the tracker in as this tracker's last child.
     */
    protected void appendChild(AbstractTracker tracker) {
        tracker.sibling = null;
        if (child == null) {
            child = tracker;
        } else {
            AbstractTracker last = child;
            while (last.sibling != null) {
                last = last.sibling;
            }
            last.sibling = tracker;
        }
    }

    /**
     * A leaf tracker takes no children; subclasses for calls whose inner calls are not wanted say so.
     */
    public boolean isLeafTracker() {
        return false;
    }

    /**
     * Details of this node written with it in a transaction trace (MetricConstants keys).
     */
    public Map<String, Object> getEntryMetric() {
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        if (errorCause != null && !propagatedError) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put(MetricConstants.LOG_INFO_LOG_THROWABLE_NAME, errorCause.getClass().getName());
            error.put(MetricConstants.LOG_INFO_LOG_STRING, errorCause.getLocalizedMessage());
            error.put(MetricConstants.LOG_INFO_LOG_STACKTRACE, new StackTrace(errorCause.getStackTrace()));
            entry.put(MetricConstants.EXCEPTION_STACKTRACE, error);
        }
        return entry;
    }

    public void setParentSpanID(String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public String getParentSpanID() {
        return parentSpanId;
    }

    public String getSpanID() {
        if (spanId == null) {
            spanId = UUIDGenerator.generateSpanID();
        }
        return spanId;
    }

    public Throwable getErrorCause() {
        return errorCause;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public String getTrackerSignature() {
        return pointcutProperties.getSignature().replace('/', '.');
    }

    public PointcutProperties getPointcutProperties() {
        return pointcutProperties;
    }

    protected Component getComponent() {
        return pointcutProperties != null ? pointcutProperties.getComponent() : Component.APP_CODE;
    }

    public boolean isErroneous() {
        return errorCause != null;
    }

    public boolean isExternalTracker() {
        return getComponent().isExternal();
    }
}

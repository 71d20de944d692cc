/*
 * Holds one kind of transaction's tracking switches and thresholds, starting from built-in
 * defaults and updated by reInitialize from a settings map. Each key is looked up as prefix plus
 * name, and a missing or blank value keeps the field's current value, so successive calls layer
 * changes instead of resetting. Subclasses fix the prefix and load their first values from their
 * constructors.
 */
package com.calvodex.apminsight.agent.config;

import java.util.Map;

/**
 * Settings of one kind of transaction, read under its key prefix ("webtransaction." or
 * "bgtransaction."). Keys missing from a later map leave their values unchanged.
 */
public abstract class AbstractSequenceConfig {

    private final String prefix;
    private boolean trackingEnabled = true;
    /**
     * Numeric values are read as floats and then cast, so "2.7" yields a sampling factor of 2.
     */
    private short samplingFactor = 1;
    private int trackerDropThreshold = 0;
    private boolean cpuTimeEnabled = true;
    private boolean memoryAllocEnabled = true;
    private boolean seqTraceEnabled = true;
    private boolean traceDuplicate = false;
    private int traceAfterExternalComponentCount = 30;
    /**
     * Held in ms, although the settings map gives this threshold in seconds.
     */
    private int seqTraceThreshold = 2000;

    protected AbstractSequenceConfig(String prefix) {
        this.prefix = prefix;
    }

    public void reInitialize(Map<String, Object> config) {
        // Booleans go through JavaAgentConfig.toBoolean: a blank value keeps the current flag, and
        // any text other than "true" (in any case) gives false.
        trackingEnabled = JavaAgentConfig.toBoolean(config.get(prefix + "tracking.enabled"), trackingEnabled);
        samplingFactor = (short) floatValue(config, "sampling.factor", samplingFactor);
        trackerDropThreshold = (int) floatValue(config, "tracker.drop.threshold", trackerDropThreshold);
        cpuTimeEnabled = JavaAgentConfig.toBoolean(config.get(prefix + "cpu.time.enabled"), cpuTimeEnabled);
        memoryAllocEnabled = JavaAgentConfig.toBoolean(config.get(prefix + "memory.alloc.enabled"), memoryAllocEnabled);
        seqTraceEnabled = JavaAgentConfig.toBoolean(config.get(prefix + "trace.enabled"), seqTraceEnabled);
        traceDuplicate = JavaAgentConfig.toBoolean(config.get(prefix + "trace.duplicate"), traceDuplicate);
        traceAfterExternalComponentCount = (int) floatValue(config, "trace.external.count", traceAfterExternalComponentCount);
        // The file gives seconds, kept as ms.
        seqTraceThreshold = (int) (floatValue(config, "trace.threshold", seqTraceThreshold / 1000f) * 1000);
    }

    /**
     * Reads prefix + key; seconds and ms as the key says.
     */
    protected float floatValue(Map<String, Object> config, String key, float current) {
        // On a non-numeric value, toFloat logs the full prefixed key and returns current
        // unchanged.
        return JavaAgentConfig.toFloat(prefix + key, config.get(prefix + key), current);
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public short getSamplingFactor() {
        return samplingFactor;
    }

    public int getTrackerDropTreshold() {
        return trackerDropThreshold;
    }

    public boolean isTransactionCpuTimeEnabled() {
        return cpuTimeEnabled;
    }

    public boolean isTransactionMemoryAllocEnabled() {
        return memoryAllocEnabled;
    }

    public boolean isSeqTraceEnabled() {
        return seqTraceEnabled;
    }

    public boolean canTraceDuplicate() {
        return traceDuplicate;
    }

    public int getTraceAfterExternalComponentCount() {
        return traceAfterExternalComponentCount;
    }

    public int getSeqTraceThreshold() {
        return seqTraceThreshold;
    }
}

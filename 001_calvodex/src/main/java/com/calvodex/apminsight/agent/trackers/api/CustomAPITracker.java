package com.calvodex.apminsight.agent.trackers.api;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;

/**
 * A background transaction root for custom-instrumented methods and API trackers, named after its
 * class and method unless a custom name is set. Inside another transaction it is a plain tracker.
 */
public class CustomAPITracker extends AbstractRootTracker {

    private volatile boolean completed;

    public CustomAPITracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    @Override
    protected String assignSequenceName() {
        hasMetric = true;
        return getDefaultName();
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.BACKGROUND;
    }

    /**
     * Background transactions belong to the default context.
     */
    @Override
    public String getContextPath() {
        return null;
    }

    @Override
    protected void quit() {
        super.quit();
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }
}

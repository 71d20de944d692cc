package com.calvodex.apminsight.agent;

/**
 * The state the collector gives a monitored instance.
 */
public enum AgentState {
    MANAGED, UNMANAGED, MARKED_FOR_DELETE, DELETED;

    /**
     * Case-insensitive; an unknown or null state throws.
     */
    public static AgentState getValueOf(String state) {
        return valueOf(state.trim().toUpperCase());
    }
}

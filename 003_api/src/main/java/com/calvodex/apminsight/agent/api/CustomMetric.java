package com.calvodex.apminsight.agent.api;

import com.calvodex.apminsight.agent.JavaAgentAPIHandler;

public final class CustomMetric {

    /**
     * Increments the counter of the given key by factor of 1.
     *
     * @param key
     *         the metric key
     */
    public static void increment(String key) {
        increment(key, 1);
    }

    /**
     * Increments the counter of the given key by the given factor.
     *
     * @param key
     *         the metric key
     * @param factor
     *         the factor to increment with
     */
    public static void increment(String key, double factor) {
        try {
            JavaAgentAPIHandler.increment(key, factor);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Updates the running average value for the given key.
     *
     * @param key
     *         the metric key
     * @param value
     *         to be used to increment the average.
     */
    public static void average(String key, double value) {
        try {
            JavaAgentAPIHandler.average(key, value);
        } catch (Throwable t) {
            // ignored
        }
    }
}

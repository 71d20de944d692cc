package com.calvodex.apminsight.agent.metrics.store;

/**
 * Holds the store that metrics are recorded into. Each dispatch swaps in a fresh store and takes
 * the old one to send.
 */
public class MetricStoreController {

    private static int storeCount = 0;
    private static volatile MetricStore metricStore = createMetricStore();

    public static MetricStore getMetricStore() {
        return metricStore;
    }

    /**
     * @return the store used until now
     */
    public static synchronized MetricStore changeMetricStore() {
        MetricStore oldStore = metricStore;
        metricStore = createMetricStore();
        return oldStore;
    }

    private static MetricStore createMetricStore() {
        final String name = "MetricStore-" + (++storeCount);
        return new AbstractMetricStore() {
            @Override
            public String getName() {
                return name;
            }
        };
    }
}

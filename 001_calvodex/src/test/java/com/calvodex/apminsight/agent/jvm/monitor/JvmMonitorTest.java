/*
 * Polls the running JVM once and reads the JVM metric back as JSON to check memory pools,
 * collector counts, the processor count and thread figures. System.gc() runs before polling, so at
 * least one collection has taken place.
 */
package com.calvodex.apminsight.agent.jvm.monitor;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.metrics.GlobalMetrics;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JvmMonitorTest {

    // One poll puts this JVM's pools, collectors and threads into the current store's JVM metric.
    @Test
    void pollRecordsPoolsGcAndThreadsOfThisJvm() throws Exception {
        AgentTestSupport.start();
        System.gc();
        JvmMonitor.getInstance().startPolling();

        assertTrue(MetricStoreController.getMetricStore().getAllMetrics().contains(GlobalMetrics.I_JVM));
        JSONObject jvm = AgentTestSupport.json(GlobalMetrics.I_JVM);
        // The object sits at data[0][0].
        JSONObject data = (JSONObject) ((JSONArray) ((JSONArray) jvm.get("data")).get(0)).get(0);
        JSONObject pools = (JSONObject) data.get("mp");
        assertTrue(pools.containsKey("Eden Space") && pools.containsKey("Survivor Space"), pools.keySet().toString());
        // Element 2 of the Eden Space list must be above zero.
        assertTrue((Long) ((List<?>) pools.get("Eden Space")).get(2) > 0);
        long collections = 0;
        // Adds up element 0 of every collector's list; after System.gc() the total must be
        // positive.
        for (Object gc : ((JSONObject) data.get("gc")).values()) {
            collections += (Long) ((List<?>) gc).get(0);
        }
        assertTrue(collections > 0);
        List<?> meta = (List<?>) data.get("meta");
        // meta[1] must equal the processor count.
        assertEquals((long) Runtime.getRuntime().availableProcessors(), meta.get(1));
        List<?> raw = (List<?>) data.get("raw");
        long live = (Long) raw.get(6);
        // raw[6] must be at least 2, raw[7] at least 1, and raw[8] no lower than raw[6].
        assertTrue(live >= 2 && (Long) raw.get(7) >= 1 && (Long) raw.get(8) >= live, raw.toString());
    }
}

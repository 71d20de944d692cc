/*
 * Checks what the metric store puts into the minute upload: Apdex and background aggregates,
 * database call counts keyed by operation and table, and bucket size caps. Each test starts from
 * freshStore, which swaps in a new store. upload turns on test.write.data, runs one dispatcher
 * pass and parses the last line of testdata_data.txt, whose element 2 lists the metrics. It keys
 * them by type plus one chosen field, such as ns or name.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.metrics.data.transport.MetricDataDispatcher;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.objectweb.asm.Opcodes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricStoreTest {

    @BeforeAll
    static void startAgent() throws Exception {
        AgentTestSupport.start();
    }

    private static AbstractMetricStore freshStore() {
        // Replaces the current store, so metrics from earlier tests don't show up.
        MetricStoreController.changeMetricStore();
        return (AbstractMetricStore) MetricStoreController.getMetricStore();
    }

    /** The minute's upload (as the test mode writes it), its metrics by type and the key given. */
    private static Map<String, JSONObject> upload(String key) throws Exception {
        JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
        config.updateAgentUserConfig(Map.of("test.write.data", "true"));
        // reinit makes the changed setting take effect before the dispatcher runs.
        config.reinit();
        new MetricDataDispatcher(JavaAgent.getInstance()).run();
        List<String> uploads = Files.readAllLines(new File(config.getInstanceDir(), "testdata_data.txt").toPath());
        Map<String, JSONObject> metrics = new HashMap<>();
        // Only the last line, the newest upload, is parsed.
        for (Object m : (JSONArray) ((JSONArray) JSONValue.parse(uploads.get(uploads.size() - 1))).get(2)) {
            // Keys look like "apdex:transaction/http/orders"; when a metric lacks the field, the
            // key ends in "null".
            metrics.put(((JSONObject) m).get("type") + ":" + ((JSONObject) m).get(key), (JSONObject) m);
        }
        return metrics;
    }

    // The minute's upload: raw metrics plus the per-context Apdex and the instance background aggregate.
    @Test
    void minuteCarriesApdexComponentAndBackgroundAggregates() throws Exception {
        AbstractMetricStore store = freshStore();
        ApdexMetric web = (ApdexMetric) store.getMetric("", "transaction/http/orders", "apdex", MetricType.APDEX, false).getMetricData();
        web.setContextName("");
        web.recordData(100, 500, 0);
        web.recordData(1500, 500, 0);
        web.recordErroneousData(3000);
        web.recordComponentData(Component.MYSQL, 40, false);
        ComponentMetric job = (ComponentMetric) store.getMetric("", "transaction/bckgrnd/job", "bckgrnd", MetricType.BACKGROUND, false).getMetricData();
        job.recordErroneousData(200);
        job.recordComponentData(Component.MYSQL, 10, true);

        Map<String, JSONObject> byNs = upload("ns");
        assertTrue(byNs.containsKey("apdex:transaction/http/orders") && byNs.containsKey("bckgrnd:transaction/bckgrnd/job"));
        // The per-context aggregate has an empty ns, so its key is "apdex:".
        JSONArray apdex = (JSONArray) byNs.get("apdex:").get("data");
        // 4600 is 100 + 1500 + 3000, 100 is the minimum, 3000 the maximum, and 3 the call count.
        assertEquals(List.of(4600L, 100L, 3000L, 3L, 0.5, 1L, 1L, 0L, 1L), apdex.get(0));
        JSONObject sack = (JSONObject) apdex.get(1);
        assertEquals(3000L, sack.get("error_rt"));
        assertEquals(1L, sack.get("apdex_excluded"));
        // The MYSQL call rolls up with rt 40, count 1 and no error.
        assertEquals(Map.of("name", "MYSQL", "rt", 40L, "ct", 1L, "error", 0L, "isExt", 1L), ((JSONArray) sack.get("components")).get(0));
        // The instance background aggregate has ns bckgrnd.
        JSONArray bg = (JSONArray) byNs.get("bckgrnd:bckgrnd").get("data");
        // One erroneous 200 ms job gives 200 as total, minimum and maximum, followed by 1 and 1.
        assertEquals(List.of(200L, 200L, 200L, 1L, 1L), bg.get(0));
        // The component recorded with true counts as an error.
        assertEquals(1L, ((JSONObject) ((JSONArray) ((JSONObject) bg.get(1)).get("components")).get(0)).get("error"));
    }

    @Test
    void databaseCallCountsUnderItsOperationAndTableInTheMinutesUpload() throws Exception {
        freshStore();
        SequenceHeader header = new SequenceHeader();
        header.setContextName("");
        // The test expects the table orders_2024 to appear as orders_* in the metric name, with
        // the database shown as dummy-db.
        DatabaseTracker query = new DatabaseTracker(new BasicPointcutProperties("com/example/Dao", "find", Component.PGSQL), "SELECT item FROM orders_2024 WHERE id = 7", "localhost:5432");
        // quit with RETURN closes the tracker as a normal return before its metric is made.
        query.quit(Opcodes.RETURN, null);
        query.generateMetric(header, 0, new ComponentMetric());
        JSONObject db = upload("name").get("time:db/select/orders_*/dummy-db");
        // Elements 3 and 4 of the first data array must be 1 and 0.
        assertEquals(List.of(1L, 0L), ((List<?>) ((JSONArray) db.get("data")).get(0)).subList(3, 5), String.valueOf(db));
    }

    @Test
    void bucketsStopAtTheirLimits() {
        AbstractMetricStore store = freshStore();
        int dbLimit = JavaAgent.getInstance().agentConfig.getMaxDBMetricStoreSize();
        // Asking for limit + 2 distinct db names leaves limit entries plus the overflow informer;
        // with a limit of 100 that gives 101.
        for (int i = 0; i < dbLimit + 2; i++) {
            store.getMetric("", "db", "db/select/t" + i, MetricType.RESPONSETIME, false);
        }
        assertEquals(dbLimit + 1, store.getMetrics().size());
        assertTrue(store.getMetrics().contains(AbstractMetricStore.METRICBUCKET_OVERFLOW_INFORMER));

        int webLimit = JavaAgent.getInstance().agentConfig.getMaxWebMetricStoreSize();
        // This asks for webLimit + 1 Apdex names, p0 to p<webLimit>, and the last one is refused.
        for (int i = 0; i <= webLimit; i++) {
            store.getMetric("", "transaction/http/p" + i, "apdex", MetricType.APDEX, false);
        }
        assertNull(store.findApdexMetric("transaction/http/p" + webLimit));
        // true forces creation even though the cap has been reached.
        store.getMetric("", "transaction/http/forced", "apdex", MetricType.APDEX, true);
        assertNotNull(store.findApdexMetric("transaction/http/forced"));
    }
}

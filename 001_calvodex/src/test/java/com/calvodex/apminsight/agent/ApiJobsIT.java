package com.calvodex.apminsight.agent;

import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;
import com.example.JobsApp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * One run of JobsApp under the agent, with the collector stand-in storing its uploads; each test
 * reads what one job left in /arh/data and /arh/trace.
 */
class ApiJobsIT {
    /**
     * JUnit creates this directory once for the class and deletes it after all the tests have run;
     * it serves as the agent's home.
     */
    @TempDir
    static Path home;
    /**
     * Set by runApp; the RabbitMQ test is skipped when it is false.
     */
    private static boolean broker;
    private static final List<JSONObject> METRICS = new ArrayList<>();
    private static final List<JSONArray> TRACES = new ArrayList<>();

    @BeforeAll
    static void runApp() throws Exception {
        // Only a successful connect counts as a broker; any exception, such as a refused
        // connection, sets false.
        try (Socket socket = new Socket("localhost", 5672)) {
            broker = true;
        } catch (Exception e) {
            broker = false;
        }
        File collector = home.resolve("collector").toFile();
        // apm.host points at the port that StandIns.collector returns, so the agent's uploads land
        // in the collector directory.
        Files.writeString(home.resolve("apminsight.conf"), "license.key=test_licence_key\napplication.name=jobs-it\napm.host=http://localhost:"
                + StandIns.collector(collector) + "\ndata.caching.enabled=true\nasync.queue.check.interval=200\nbgtransaction.trace.threshold=0\n");
        String out = StandIns.runUnderAgent(home.toFile(), 60, JobsApp.class, String.valueOf(broker));
        // If either marker is missing from the app output, runApp fails with the whole output as
        // the message, and every test in the class fails with it.
        assertTrue(out.contains("async result 7") && out.contains("jobs ran true"), out);
        METRICS.addAll(StandIns.storedItems(collector, "data"));
        TRACES.addAll(StandIns.storedItems(collector, "trace"));
    }

    /**
     * Returns the data array of the first metric whose ns matches and, when name is not null,
     * whose name also matches; otherwise it fails, listing all metrics.
     */
    private static JSONArray metric(String ns, String name) {
        for (JSONObject metric : METRICS) {
            if (metric.get("ns").equals(ns) && (name == null || metric.get("name").equals(name))) {
                return (JSONArray) metric.get("data");
            }
        }
        throw new AssertionError(ns + " not in " + METRICS);
    }

    /** The sack of the background transaction's metric: components, log metric and so on. */
    private static JSONObject sack(String txnName) {
        // Index 1 of the data array is the sack; a null name takes the first metric of that
        // namespace.
        return (JSONObject) metric("transaction/bckgrnd/" + txnName, null).get(1);
    }

    private static String trace(String txnName) {
        for (JSONArray trace : TRACES) {
            // Element 0 of each trace is a header object whose t_name holds the transaction name;
            // the first match is returned as JSON text for substring checks.
            if (("transaction/bckgrnd/" + txnName).equals(((JSONObject) trace.get(0)).get("t_name"))) {
                return trace.toJSONString();
            }
        }
        throw new AssertionError(txnName + " not in " + TRACES);
    }

    private static List<Object> components(String txnName) {
        List<Object> names = new ArrayList<>();
        // Each component is a map, and only its "name" is collected, so the tests check
        // membership, not counts.
        for (Object component : (JSONArray) sack(txnName).get("components")) {
            names.add(((Map<?, ?>) component).get("name"));
        }
        return names;
    }

    @Test
    void rootTrackerAnnotationMakesANamedBackgroundTransactionWithTheApiTrackersInside() {
        assertTrue(components("nightly-report").containsAll(List.of("REPORTS", "BILLING")), sack("nightly-report").toString());
        String trace = trace("nightly-report");
        assertTrue(trace.contains("\"load-orders\"") && trace.contains("com.example.JobsApp.render"), trace);
        assertTrue(trace.contains("{\"region\":[\"emea\"]}") && trace.contains(IllegalStateException.class.getName()), trace);
    }

    private static Object appParam(String kind, String key) {
        // Element 0 of the appparam metric's data holds a list whose first entry maps each
        // parameter name to its value.
        return ((Map<?, ?>) ((List<?>) metric("appparam", kind).get(0)).get(0)).get(key);
    }

    @Test
    void customMetricsAreSummedAndAveraged() {
        assertEquals(3.0, appParam("sum", "orders"));
        // Response time form: [total, min, max, count, errors].
        List<?> basket = (List<?>) ((List<?>) appParam("average", "basket")).get(0);
        // Only the total (index 0) and the count (index 3) are checked: 30 over 2 recorded values.
        assertEquals(List.of(30L, 2L), List.of(basket.get(0), basket.get(3)), basket.toString());
    }

    @Test
    void supplyAsyncWorkIsJoinedToTheTransactionThatStartedIt() {
        String trace = trace("async-order");
        assertTrue(trace.contains("java.util.concurrent.CompletableFuture.supplyAsync") && trace.contains("\"price-order\""), trace);
    }

    @Test
    void errorsLoggedThroughLog4j2AndJavaUtilLoggingAreCountedAndNamed() {
        Map<?, ?> logs = (Map<?, ?>) sack("log-errors").get("logmetric");
        // Each exception class is expected once, and "fatal" totals the two errors.
        assertEquals(List.of(1L, 1L, 2L), List.of(logs.get(IllegalArgumentException.class.getName()), logs.get(UnsupportedOperationException.class.getName()), logs.get("fatal")), logs.toString());
        String trace = trace("log-errors");
        assertTrue(trace.contains("log4j2 failed") && trace.contains("jul failed"), trace);
    }

    @Test
    void anErrorLoggedThroughSlf4jOverLog4j2CountsOnce() {
        Map<?, ?> logs = (Map<?, ?>) sack("slf4j-error").get("logmetric");
        assertEquals(List.of(1L, 1L), List.of(logs.get(IllegalStateException.class.getName()), logs.get("fatal")), logs.toString());
        // split drops trailing empty strings, so two pieces mean the message occurs once, inside
        // the trace; a second record of the same error would give three.
        assertEquals(2, trace("slf4j-error").split("slf4j failed").length, trace("slf4j-error"));
    }

    @Test
    void quartzJobsAndScheduledTasksBecomeBackgroundTransactions() {
        // Index 3 of the first data row is the count, so the Quartz job ran exactly once.
        assertEquals(1L, ((List<?>) metric("transaction/bckgrnd/JobsApp$ReportJob.execute", null).get(0)).get(3));
        assertTrue(trace("JobsApp$Ticker.tick").contains("[SpringScheduledTask] JobsApp$Ticker.tick() | Frequency: 60000 ms"), TRACES.toString());
    }

    @Test
    void messagesPublishedToRabbitMqAreRabbitMqComponents() {
        assumeTrue(broker, "no RabbitMQ broker on localhost:5672");
        // orElseThrow fails the test when no RABBITMQ component was recorded.
        Map<?, ?> rabbit = (Map<?, ?>) ((List<?>) sack("publish-orders").get("components")).stream()
                .filter(component -> "RABBITMQ".equals(((Map<?, ?>) component).get("name"))).findFirst().orElseThrow();
        // The component must show a ct of 2 and port 5672, the broker port probed in runApp.
        assertEquals(List.of(2L, 5672L), List.of(rabbit.get("ct"), rabbit.get("port")), rabbit.toString());
    }
}

package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONValue;
import com.example.HttpApp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One run of HttpApp under the agent, with the collector stand-in storing its uploads; each test
 * reads one client family's background transaction from /arh/data and the headers its server saw.
 */
class HttpClientsIT {
    @TempDir
    static Path home;
    private static final List<JSONObject> METRICS = new ArrayList<>();
    private static String out;

    @BeforeAll
    static void runApp() throws Exception {
        File collector = home.resolve("collector").toFile();
        Files.writeString(home.resolve("apminsight.conf"), "license.key=test_licence_key\napplication.name=http-it\ndistributed.tracing.id=it-dt-id\n"
                + "data.caching.enabled=true\nasync.tracker.ttl=3000\nasync.queue.check.interval=200\napm.host=http://localhost:" + StandIns.collector(collector) + "\n");
        out = StandIns.runUnderAgent(home.toFile(), 60, HttpApp.class);
        METRICS.addAll(StandIns.storedItems(collector, "data"));
    }

    @Test
    void jdkHttpClient() {
        assertTraced("jdk", "transaction/bckgrnd/jdk");
    }

    @Test
    void httpUrlConnection() {
        assertTraced("huc", "transaction/bckgrnd/huc");
    }

    @Test
    void apacheHttpClient4() {
        assertTraced("apache4", "transaction/bckgrnd/apache4");
    }

    @Test
    void apacheHttpClient5() {
        assertTraced("apache5", "transaction/bckgrnd/apache5");
    }

    @Test
    void okHttp() {
        assertTraced("okhttp", "transaction/bckgrnd/okhttp");
    }

    /**
     * Two requests at once, each waited for under its own span id (no closed port: Vert.x reports
     * no failure for it).
     */
    @Test
    void vertxHttpClient() {
        assertTraced("vertx", "transaction/bckgrnd/vertx");
    }

    /**
     * Without a span id the call waits for nothing: its transaction is reported, the call without a
     * status code.
     */
    @Test
    void vertxWithoutDistributedTracing() {
        assertEquals(1L, call("transaction/bckgrnd/vertxnodt", true).get("ct"), METRICS.toString());
    }

    /**
     * sendAsync lasts until its future completes: status codes, sizes and the refused call's error.
     */
    @Test
    void jdkHttpClientSendAsync() {
        assertTraced("jdkasync", "transaction/bckgrnd/jdkasync");
    }

    /**
     * The same task given three times at once: each run is joined to its own call, with the calls it
     * made.
     */
    @Test
    void sameTaskGivenAgain() {
        assertEquals(Map.of("200", 3L, "404", 3L), call("transaction/bckgrnd/supply", true).get("httpcode"), METRICS.toString());
    }

    @Test
    void exceptionInAsyncWork() {
        assertEquals(1L, ((Map<?, ?>) txn("transaction/bckgrnd/supplyerror").get("logmetric")).get("java.lang.IllegalStateException"), METRICS.toString());
    }

    /**
     * A task still running after async.tracker.ttl no longer holds its transaction.
     */
    @Test
    void hangingTaskReleasedAtTtl() {
        assertTrue(txn("transaction/bckgrnd/hang") != null, METRICS.toString());
    }

    /**
     * A call outside any transaction is a background transaction of its own, named after the host
     * and path.
     */
    @Test
    void callOutsideATransactionStartsOne() {
        assertTraced("background", "transaction/bckgrnd/localhost:" + out.split("port ")[1].trim() + "/background/ok");
    }

    /**
     * The family's transaction called /ok and /missing, counted with their status codes and sizes
     * under the server's address, and a closed port, counted as an error (no such call in the
     * background one); the server saw the DT id, a well-formed traceparent and the origin flow.
     */
    private static void assertTraced(String family, String ns) {
        String[] seen = Arrays.stream(out.split("\n")).filter(l -> l.startsWith("headers " + family + " ")).findFirst().orElse("").split(" ");
        assertTrue(seen[2].equals("it-dt-id") && seen[3].matches("00-[0-9a-f]{32}-[0-9a-f]{16}-01"), out);
        // The JDK client's headers come from JavaHttpClientInterceptorDefinition, which adds no origin.
        assertEquals(family.startsWith("jdk") ? null : Map.of("flow", "app-7", "async", false), JSONValue.parse(seen[4]), out);
        Map<?, ?> server = call(ns, true);
        Map<?, ?> refused = call(ns, false);
        assertTrue(server != null, ns + " " + METRICS);
        boolean background = family.equals("background");
        assertEquals(background ? Map.of("200", 1L) : Map.of("200", 1L, "404", 1L), server.get("httpcode"), server.toString());
        assertEquals(background ? List.of(5L, 5L, 5L, 1L) : List.of(5L, 5L, 10L, 2L), server.get("bytes_in"), server.toString());
        assertEquals(0L, server.get("error"), server.toString());
        assertTrue(background || family.equals("vertx") || (refused != null && refused.get("error").equals(1L)), String.valueOf(refused));
    }

    /** The transaction's metrics (element 1 of its data), null when it was not reported. */
    private static Map<?, ?> txn(String ns) {
        return METRICS.stream().filter(metric -> metric.get("ns").equals(ns)).map(metric -> (Map<?, ?>) ((JSONArray) metric.get("data")).get(1)).findFirst().orElse(null);
    }

    /** The transaction's HTTP CALL component to the local server, or to the closed port. */
    private static Map<?, ?> call(String ns, boolean server) {
        long port = Long.parseLong(out.split("port ")[1].trim());
        Map<?, ?> txn = txn(ns);
        for (Object component : txn == null ? new JSONArray() : (JSONArray) txn.get("components")) {
            Map<?, ?> c = (Map<?, ?>) component;
            if ("HTTP CALL".equals(c.get("name")) && "localhost".equals(c.get("host")) && (port == (Long) c.get("port")) == server) {
                return c;
            }
        }
        return null;
    }
}

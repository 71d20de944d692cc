package com.calvodex.apminsight.agent.trackers.netty;

import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONValue;
import com.example.ReactiveApp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One run of ReactiveApp under the agent with ART on: each request it made is a web transaction in
 * /arh/span_data, named by its path (gRPC: its service method) with the status the client got.
 */
class ReactiveServersIT {
    @TempDir
    static Path home;
    private static final Map<String, JSONObject> TXNS = new HashMap<>();
    private static final Map<String, JSONArray> SPANS = new HashMap<>();
    /** "name trace-id" of each transaction. */
    private static final Set<String> TRACES = new HashSet<>();
    private static String out;

    @BeforeAll
    static void runApp() throws Exception {
        File collector = home.resolve("collector").toFile();
        Files.writeString(home.resolve("apminsight.conf"), "license.key=test_licence_key\napplication.name=reactive-it\napm.host=http://localhost:"
                + StandIns.collector(collector) + "\nart.enabled=true\nasync.queue.check.interval=200\ndata.caching.enabled=true\ndistributed.tracing.id=dt-it\n");
        out = StandIns.runUnderAgent(home.toFile(), 60, ReactiveApp.class);
        for (String data : StandIns.stored(collector, "span_data").split("\n")) {
            for (Object span : (JSONArray) JSONValue.parse(data)) {
                JSONObject apm = (JSONObject) ((JSONObject) span).get("apm");
                JSONObject txn = (JSONObject) apm.get("transaction_info");
                TXNS.put((String) txn.get("t_name"), txn);
                SPANS.put((String) txn.get("t_name"), (JSONArray) ((JSONObject) apm.get("method_info")).get("span_info"));
                TRACES.add(txn.get("t_name") + " " + txn.get("trace_id"));
            }
        }
    }

    /**
     * The status of each transaction, and the distributed-tracing response header of the HTTP ones;
     * those answered later on another thread last until then.
     */
    private static void assertTransactions(Map<String, Integer> statuses, String later) {
        assertEquals(statuses, statuses.keySet().stream().collect(Collectors.toMap(name -> name,
                name -> ((Number) TXNS.getOrDefault(name, new JSONObject()).getOrDefault("httpcode", -1)).intValue())), TXNS + "\n" + out);
        statuses.forEach((name, status) -> assertTrue(name.startsWith("demo.") || Arrays.stream(out.split("\n"))
                .anyMatch(line -> line.startsWith("/" + name + " HTTP/1.1 " + status + " ") && line.endsWith(" with DT data")), out));
        JSONObject txn = TXNS.get(later);
        assertTrue((Long) txn.get("e_time") - (Long) txn.get("s_time") >= 300, txn.toString());
    }

    @Test
    void reactorNettyRequests() {
        assertTransactions(Map.of("reactor/hello", 200, "reactor/later", 202, "reactor/missing", 404, "reactor/boom", 500), "reactor/later");
    }

    @Test
    void vertxRequests() {
        assertTransactions(Map.of("vertx/now", 200, "vertx/later", 503), "vertx/later");
    }

    @Test
    void grpcCalls() {
        assertTransactions(Map.of("demo.Greeter/Greet", 200, "demo.Greeter/Find", 404, "demo.Greeter/Boom", 500), "demo.Greeter/Find");
    }

    /**
     * A Reactor Netty client call inside a handler is an HTTP call answered with the callee's DT
     * data; the callee, which got the DT headers, is in the caller's trace.
     */
    @Test
    void reactorNettyClientCall() {
        assertTrue(SPANS.get("reactor/call").stream().anyMatch(span -> "HTTP CALL".equals(((JSONObject) span).get("cn")) && ((JSONObject) span).get("dt") != null)
                && TRACES.contains("reactor/hello " + TXNS.get("reactor/call").get("trace_id")), SPANS.get("reactor/call") + "\n" + TRACES);
    }

    /**
     * A WebClient request on Reactor Netty is one HTTP call (its exchange's, not a Reactor Netty one
     * too), answered with DT data, whose span is the callee's parent.
     */
    @Test
    void webClientCallIsOneCallParentOfItsCallee() {
        List<?> calls = ((List<?>) SPANS.get("reactor/webclient")).stream().filter(span -> "HTTP CALL".equals(((JSONObject) span).get("cn"))).toList();
        JSONObject call = (JSONObject) calls.get(0);
        assertTrue(calls.size() == 1 && call.get("dt") != null && call.get("si").equals(((JSONObject) SPANS.get("reactor/webclient/callee").get(0)).get("psi")),
                SPANS.get("reactor/webclient") + "\n" + SPANS.get("reactor/webclient/callee"));
    }

    @Test
    void grpcCallContinuesTheTraceOfItsMetadata() {
        assertEquals(ReactiveApp.TRACE_ID, TXNS.get("demo.Greeter/Greet").get("trace_id"), TXNS.toString());
    }

    /**
     * An exception leaving a Reactor Netty handler, or a gRPC method run in halfClosed on another
     * thread, is the root's.
     */
    @Test
    void handlerErrorIsTheRootsException() {
        for (String name : List.of("reactor/boom", "demo.Greeter/Boom")) {
            JSONObject root = (JSONObject) SPANS.get(name).get(0);
            assertTrue(String.valueOf(root.get("ei")).contains("IllegalStateException"), root.toString());
        }
    }
}

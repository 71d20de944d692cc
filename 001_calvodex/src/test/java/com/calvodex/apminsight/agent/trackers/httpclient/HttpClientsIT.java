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
                + "data.caching.enabled=true\napm.host=http://localhost:" + StandIns.collector(collector) + "\n");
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
        // The JDK client's headers come from the first commit's own definition, without the origin.
        assertEquals(family.equals("jdk") ? null : Map.of("flow", "app-7", "async", false), JSONValue.parse(seen[4]), out);
        long port = Long.parseLong(out.split("port ")[1].trim());
        Map<?, ?> server = null;
        Map<?, ?> refused = null;
        for (JSONObject metric : METRICS) {
            if (metric.get("ns").equals(ns)) {
                for (Object component : (JSONArray) ((JSONObject) ((JSONArray) metric.get("data")).get(1)).get("components")) {
                    Map<?, ?> c = (Map<?, ?>) component;
                    if ("HTTP CALL".equals(c.get("name")) && "localhost".equals(c.get("host"))) {
                        server = port == (Long) c.get("port") ? c : server;
                        refused = port != (Long) c.get("port") ? c : refused;
                    }
                }
            }
        }
        assertTrue(server != null, ns + " " + METRICS);
        boolean background = family.equals("background");
        assertEquals(background ? Map.of("200", 1L) : Map.of("200", 1L, "404", 1L), server.get("httpcode"), server.toString());
        assertEquals(background ? List.of(5L, 5L, 5L, 1L) : List.of(5L, 5L, 10L, 2L), server.get("bytes_in"), server.toString());
        assertEquals(0L, server.get("error"), server.toString());
        assertTrue(background || (refused != null && refused.get("error").equals(1L)), String.valueOf(refused));
    }
}

/*
 * Sends the agent's collector traffic to a local HTTP server started by StandIns.collector in a
 * temporary directory, then reads its requests.log and stored payloads to check what arrived.
 * Settings change through set, which rewrites apminsight.conf and calls refreshNow; the file keeps
 * the changes across tests, and restoreSettings puts back the host, caching and mid server values
 * at the end. Each test creates its own context with a distinct name, and giving it an instance ID
 * is what lets a data send go out for it. Reply contents are chosen per request by writing
 * reply.json in the collector directory.
 */
package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.apminsight.agent.communication.MidServerConfig;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.exception.ParsingException;
import com.calvodex.apminsight.agent.metrics.data.transport.MetricDataDispatcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent's collector traffic against the collector stand-in (stubs/collector); it also stands
 * in for the mid server.
 */
class JavaAgentServiceTest {
    private static JavaAgentConfig config;
    private static JavaAgentService service;
    private static File collector;
    private static String savedHost;
    private static int port;

    @BeforeAll
    static void startCollector() throws Exception {
        AgentTestSupport.start();
        config = JavaAgent.getInstance().getAgentConfig();
        service = JavaAgent.getInstance().getAgentService();
        // The first configured host is saved so restoreSettings can write it back.
        savedHost = config.getAPMHost()[0];
        collector = Files.createTempDirectory("collector").toFile();
        // The collector picks its own port, and every later URL and mid server entry points there.
        port = StandIns.collector(collector);
        set("apm.host", "http://localhost:" + port);
    }

    @AfterAll
    static void restoreSettings() throws Exception {
        set("apm.host", savedHost, "data.caching.enabled", "false", "midserver.host", "");
    }

    /** Settings are changed in apminsight.conf, as a user would, and reloaded. */
    private static void set(String... keyValues) throws Exception {
        File conf = new File(config.getInstanceDir(), "apminsight.conf");
        Properties settings = new Properties();
        try (Reader reader = new FileReader(conf)) {
            settings.load(reader);
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (Writer writer = new FileWriter(conf)) {
            // Properties.store rewrites the whole file from the loaded keys plus the changed ones.
            settings.store(writer, null);
        }
        // Applies the rewritten file at once, so the next call in the test sees the new values.
        config.refreshNow();
    }

    private static ContextInfo context(String name, String instanceId) {
        // An existing context of that name is returned as it is, so distinct names keep the tests
        // apart.
        ContextInfo info = ContextInfoManager.getInstance().createContextInfoIfNotExists(name, null, "MANAGED", new Properties());
        if (instanceId != null) {
            info.setInstanceID(instanceId);
        }
        return info;
    }

    private static List<Object> payload(Object marker) {
        // Shaped as [1, 2, [marker]], so a send is found in the stored data by its marker, e.g.
        // [1,2,["shop-data"]].
        return Arrays.asList(1L, 2L, Collections.singletonList(marker));
    }

    @Test
    void connectIsRefusedByTheLicenceCheck() throws Exception {
        ContextInfo info = context("/refused", null);
        // The refused connect leaves the context unregistered and without an instance ID, while
        // the log still shows the POST answered 200 with the licence key masked.
        assertThrows(ParsingException.class, () -> service.connect(info));
        assertFalse(info.isRegistered());
        assertNull(info.getInstanceID());
        assertTrue(StandIns.read(new File(collector, "requests.log")).contains("POST /arh/connect?license.key=** 200"));
    }

    @Test
    void dataAndTraceReachTheCollectorBehindTheLicenceCheck() throws Exception {
        ContextInfo info = context("/shop", "shop-instance");
        service.sendDataToServer(info, "data", payload("shop-data"));
        service.sendDataToServer(info, "trace", payload("shop-trace"));
        assertTrue(StandIns.stored(collector, "data").contains("[1,2,[\"shop-data\"]]"));
        assertTrue(StandIns.stored(collector, "trace").contains("[1,2,[\"shop-trace\"]]"));
        assertTrue(StandIns.read(new File(collector, "requests.log")).contains("POST /arh/trace?instance_id=shop-instance&license.key=** 200"));
    }

    @Test
    void responseCodesFromTheReplyAreApplied() throws Exception {
        ContextInfo info = context("/orders", "orders-instance");
        File reply = new File(collector, "reply.json");
        // The collector takes reply.json as its next answer and removes it, which is why the file
        // is gone after the send and each step writes a new one.
        Files.write(reply.toPath(), "{\"response-code\":910}".getBytes());
        service.sendDataToServer(info, "data", payload("unmanage"));
        // Code 910 leaves the instance UNMANAGED and inactive.
        assertEquals(AgentState.UNMANAGED, info.getInstanceState());
        assertFalse(info.isActive());
        assertFalse(reply.exists());

        // Code 911 given as a string is applied just the same and makes the context active again.
        Files.write(reply.toPath(), "{\"response-code\":\"911\"}".getBytes());
        service.sendDataToServer(info, "data", payload("manage"));
        assertTrue(info.isActive());

        Files.write(reply.toPath(), "{\"response-code\":900}".getBytes());
        service.sendDataToServer(info, "data", payload("delete"));
        assertEquals(AgentState.MARKED_FOR_DELETE, info.getInstanceState());
        // Code 900 also records the time of the delete mark.
        assertTrue(info.agentMarkedForDeleteTime > 0);

        // An unknown code is ignored: the reply is taken and the state stays.
        Files.write(reply.toPath(), "{\"response-code\":999}".getBytes());
        service.sendDataToServer(info, "data", payload("unknown"));
        assertEquals(AgentState.MARKED_FOR_DELETE, info.getInstanceState());

        // A refusal stops processing: the reply's other commands are not applied.
        Files.write(reply.toPath(), "{\"response-code\":702,\"config_info\":{\"refused.key\":3}}".getBytes());
        // Code 702 makes the send throw ParsingException; the state set earlier and the config
        // keys are both left unchanged.
        assertThrows(ParsingException.class, () -> service.sendDataToServer(info, "data", payload("refused")));
        assertEquals(AgentState.MARKED_FOR_DELETE, info.getInstanceState());
        assertNull(config.getProperties().get("refused.key"));
    }

    @Test
    void failedPayloadsAreCachedAndSentOnceTheCollectorAnswers() throws Exception {
        set("data.caching.enabled", "true");
        ContextInfo info = context("/cache", null);
        info.addContextMetric(Collections.singletonMap("cached", "metric"));
        // The context has no instance ID yet, so its metric ends up as one cache file holding
        // {"cached":"metric"} and not in the collector's data.
        new MetricDataDispatcher(JavaAgent.getInstance()).run();
        File cacheDir = new File(config.getInstanceDir(), "datacache");
        File[] cached = cacheDir.listFiles();
        assertEquals(1, cached.length);
        assertTrue(StandIns.read(cached[0]).contains("{\"cached\":\"metric\"}"));
        assertFalse(StandIns.stored(collector, "data").contains("\"cached\""));
        assertTrue(service.cachedDataExists);

        // Registered as an accepted connect would; the next good reply starts the resend.
        info.setInstanceID("cache-instance");
        service.sendDataToServer(info, "trace", payload("after-cache"));
        // The resend runs apart from this call, so the test polls up to 100 times at 100 ms for
        // the cache directory to empty.
        for (int i = 0; i < 100 && cacheDir.listFiles().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, cacheDir.listFiles().length);
        assertTrue(StandIns.stored(collector, "data").contains("{\"cached\":\"metric\"}"));
        assertFalse(service.cachedDataExists);
        set("data.caching.enabled", "false");
    }

    @Test
    void trafficGoesThroughTheMidServerAndFailsOverWhenItIsDown() throws Exception {
        set("midserver.host", "localhost", "midserver.port", String.valueOf(StandIns.freePort()));
        // A new service is built after the setting changes, so it sends through the mid server.
        JavaAgentService viaMidServer = new JavaAgentService(config);
        // The mid servers a refresh reported before the primary went down; the stand-in is the other.
        config.updateMidServers(new MidServerConfig[]{config.getPrimaryMidServerConfig(), new MidServerConfig("localhost", port, "http")}, null);
        ContextInfo info = context("/mid", "mid-instance");
        // The first send fails against the dead primary and its payload never reaches the
        // collector.
        assertThrows(RuntimeException.class, () -> viaMidServer.sendDataToServer(info, "data", payload("lost")));
        viaMidServer.sendDataToServer(info, "data", payload("via-mid-server"));
        String log = StandIns.read(new File(collector, "requests.log"));
        assertTrue(log.contains("GET /local/midserver/info/ 200"));
        // The second send goes through the other mid server: the log shows its info request and
        // then the POST proxied with the collector's full URL.
        assertTrue(log.contains("POST http://localhost:" + port + "/arh/data?instance_id=mid-instance&license.key=** proxy 200"));
        assertTrue(StandIns.stored(collector, "data").contains("via-mid-server"));
        assertFalse(StandIns.stored(collector, "data").contains("lost"));
        set("midserver.host", "");
    }
}

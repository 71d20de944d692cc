/*
 * Exercises JavaAgentConfig built from an apminsight.conf written into a fresh temporary home,
 * with the agent started once so that its shared singletons exist. The tests cover reloading an
 * edited file and naming the application from a system property or the launched jar. They also
 * check that out-of-range or non-numeric values are rejected and that connect is refused without a
 * name. The rest cover in-place encryption of the licence key and proxy password, per-transaction
 * settings from a collector reply, and mapping web application paths to contexts through naming
 * patterns.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.context.ContextNameChanger;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.objectweb.asm.Opcodes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaAgentConfigTest {

    @TempDir
    File home;

    @BeforeAll
    static void startAgent() throws Exception {
        AgentTestSupport.start();
    }

    /**
     * Writes the conf and builds a new config over this test's home, so no parsed settings carry
     * over from an earlier call.
     */
    private JavaAgentConfig config(String conf) throws Exception {
        write("apminsight.conf", conf);
        return new JavaAgentConfig(home);
    }

    private void write(String name, String content) throws Exception {
        File file = new File(home, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        // Setting the modification time two seconds ahead of now gives each rewrite a later
        // timestamp than the one before, even within the same second.
        file.setLastModified(System.currentTimeMillis() + 2000);
    }

    /**
     * The property is set only for the length of setConfigsBeforeConnect. Afterwards it is
     * restored to its earlier value, or cleared when it had none, so later tests see the JVM's own
     * properties.
     */
    private static void prepareConnectWith(JavaAgentConfig config, String property, String value) {
        String saved = System.getProperty(property);
        System.setProperty(property, value);
        try {
            config.setConfigsBeforeConnect();
        } finally {
            if (saved == null) {
                System.clearProperty(property);
            } else {
                System.setProperty(property, saved);
            }
        }
    }

    @Test
    void editedSettingsArePickedUpWhileRunning() throws Exception {
        JavaAgentConfig config = config("application.name=shop\nagent.polling.interval=120\n");
        config.refreshNow();
        assertEquals(120, config.getAgentPollingInterval());

        write("apminsight.conf", "application.name=shop\nagent.polling.interval=300\nart.enabled=true\n");
        config.refreshNow();
        assertEquals(300, config.getAgentPollingInterval());
        assertTrue(config.isARTEnabled());

        // A deleted key falls back to its default; the name stays.
        write("apminsight.conf", "agent.polling.interval=300\n");
        config.refreshNow();
        assertFalse(config.isARTEnabled());
        assertEquals("shop", config.getApplicationName());
    }

    @Test
    void applicationNameDetectedFromSpringProperty() throws Exception {
        JavaAgentConfig config = config("license.key=k\n");
        // The file has no application.name, so the name has to come from spring.application.name.
        prepareConnectWith(config, "spring.application.name", "orders-api");
        assertEquals("orders-api", config.getApplicationName());
    }

    @Test
    void applicationNameDetectedFromTheLaunchedJar() throws Exception {
        JavaAgentConfig config = config("license.key=k\n");
        // The expected name is the jar's file name without its folder and .jar suffix; the
        // argument 8080 after it plays no part.
        prepareConnectWith(config, "sun.java.command", "/opt/shop/apminsight-example.jar 8080");
        assertEquals("apminsight-example", config.getApplicationName());
    }

    @Test
    void numericValuesOutOfRangeOrNotNumbersKeepTheirDefaults() throws Exception {
        // 30 is rejected for both polling intervals, which stay at 60, and a proxy port of abc
        // leaves 3128.
        JavaAgentConfig config = config("agent.polling.interval=30\njvm.polling.interval=30\nproxy.host=localhost\nproxy.port=abc\n");
        assertEquals(60, config.getAgentPollingInterval());
        assertEquals(60, config.getJvmPollingInterval());
        assertEquals("3128", config.getProxyConfig().get("proxy.port"));
    }

    @Test
    void connectRefusedWithoutNameWhenDetectionIsOff() throws Exception {
        // Detection is off, so the spring property set next must not supply a name, and connect
        // fails with the name message.
        JavaAgentConfig config = config("license.key=k\napplication.name.detection=false\napm.host=http://localhost:1\n");
        prepareConnectWith(config, "spring.application.name", "orders-api");
        ContextInfo context = ContextInfoManager.getInstance().getDefaultContextInfo();
        RuntimeException refused = assertThrows(RuntimeException.class, () -> new JavaAgentService(config).connect(context));
        assertEquals("Application name not provided. Valid value for key \"application.name\" must be set", refused.getMessage());
    }

    @Test
    void licenceKeyAndProxyPasswordStoredEncryptedAndStillRead() throws Exception {
        write("apminsight.conf", "# mine\nlicense.key=eu_1234567890\nproxy.host=localhost\nproxy.auth.password=s3cret\n");
        JavaAgentUtil.encryptSensitiveData(new File(home, "apminsight.conf"));
        // Running the encryption a second time must still leave neither plain value in the file
        // and the leading comment in place.
        JavaAgentUtil.encryptSensitiveData(new File(home, "apminsight.conf"));
        String stored = new String(Files.readAllBytes(new File(home, "apminsight.conf").toPath()), "UTF-8");
        assertFalse(stored.contains("eu_1234567890") || stored.contains("s3cret"), stored);
        assertTrue(stored.startsWith("# mine"));

        // Given as -D as well, they stay out of the logged settings.
        System.setProperty("apminsight.license.key", "eu_1234567890");
        System.setProperty("apminsight.proxy.auth.password", "s3cret");
        // The config is built while the -D values are set, and they are cleared before anything is
        // read, so the reads below rely on what the config took in.
        JavaAgentConfig config = new JavaAgentConfig(home);
        System.clearProperty("apminsight.license.key");
        System.clearProperty("apminsight.proxy.auth.password");
        String logged = config.printAgentStatistics().toString();
        assertFalse(logged.contains("eu_1234567890") || logged.contains("s3cret"), logged);
        assertEquals("eu_1234567890", config.getLicenseKey());
        assertEquals("s3cret", config.getProxyConfig().get("proxy.auth.password"));
        // The data center, and so the collector domain, is expected to follow from the licence
        // key.
        assertEquals("https://collector.calvodex.eu", config.getDataCenter().getCollectorDomain());
    }

    @Test
    void keyTransactionsFromCollectorReplyGetTheirOwnConfig() throws Exception {
        ContextInfo context = ContextInfoManager.getInstance().getDefaultContextInfo();
        // The reply marks checkout as a key transaction that captures all traces, with sampling
        // factor 4 and apdex threshold 0.2; the assertions read the threshold back as 200, a
        // factor of 1000.
        Object reply = JSONValue.parse("{\"result\":true,\"data\":{\"transaction_specific_config\":[{\"transaction.name\":\"checkout\","
                + "\"capture.all.traces\":true,\"webtransaction.sampling.factor\":4,\"apdex.threshold\":0.2}]}}");
        try {
            new AgentConfigHelper().parseCollectorResponse(context, reply);
            // A custom API tracker on Jobs.run, renamed checkout, acts as the root of a
            // transaction on this thread; after transformTracker the space's config is the key
            // transaction's own one.
            CustomAPITracker root = new CustomAPITracker(new BasicPointcutProperties("com/example/Jobs", "run", Component.APP_CODE), null, null);
            root.setCustomSequenceName("checkout");
            SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
            space.transformTracker(root);
            ApplicationConfig checkout = space.getConfig();
            // Quitting with RETURN and cleaning the space closes the transaction, so it does not
            // stay open for later tests on this thread.
            root.quit(Opcodes.RETURN, null);
            space.cleanAndUpdate(root);
            assertSame(KeyTransactionUtil.ifKeyTxnGetConfig("checkout"), checkout);
            assertTrue(checkout.isKeyTxnCaptureAllTraces());
            assertEquals(4, checkout.getWebSeqConfig().getSamplingFactor());
            assertEquals(200f, checkout.getWebSeqConfig().getApdexThreshold(), 0.01);
            // A name missing from the reply gets no key config, and the default context's config
            // keeps its own capture setting.
            assertNull(KeyTransactionUtil.ifKeyTxnGetConfig("browse"));
            assertFalse(context.getConfig().isKeyTxnCaptureAllTraces());
        } finally {
            // Empties the key transaction list so that other tests see none.
            KeyTransactionUtil.initialize(java.util.Collections.emptyList());
        }
    }

    @Test
    void oneContextPerWebApplicationWithNamingPatterns() throws Exception {
        JavaAgentConfig config = config("application.name=shop\ncontext.monitoring.enabled=true\n");
        config.refreshNow();
        // The pattern maps /cfgshop followed by -v and digits to /cfgshop, so /cfgshop-v2 resolves
        // to the same context as /cfgshop.
        write("context_naming_patterns.conf", "/cfgshop-v[0-9]+=/cfgshop\n");
        config.refreshNow();
        ContextInfoManager manager = ContextInfoManager.getInstance();
        try {
            ContextInfo shop = manager.createContextInfoIfNotExists("/cfgshop", null, "MANAGED", new java.util.Properties());
            assertSame(shop, manager.createContextInfoIfNotExists("/cfgshop-v2", null, "MANAGED", new java.util.Properties()));
            ContextInfo blog = manager.createContextInfoIfNotExists("/cfgblog", null, "MANAGED", new java.util.Properties());
            assertNotSame(shop, blog);
            assertSame(blog, manager.getContextInfoIfPresent("/cfgblog"));
            // A path with no context of its own gives the default context, not null.
            assertSame(manager.getDefaultContextInfo(), manager.getContextInfoOrDefault("/cfgnone"));
            assertTrue(manager.getAllContexts().contains(shop) && manager.getAllContexts().contains(blog));
        } finally {
            // Removes the contexts this test made and resets the naming patterns, because the
            // manager is a shared singleton.
            manager.getAllContexts().removeIf(c -> c.getContextName().startsWith("/cfg"));
            ContextNameChanger.initialize(new HashMap<Object, Object>());
        }
    }
}

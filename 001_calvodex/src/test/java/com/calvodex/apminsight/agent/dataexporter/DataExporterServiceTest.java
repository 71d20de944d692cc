/*
 * Tests the agent's exporter path: a connect that gets a status-less reply and keeps trying, then
 * JVM, JMX-extension and span data reaching the data port. StandIns.start launches an exporter
 * program that logs to a temp folder, and a local relay placed in front of its status port
 * rewrites only the first reply. The received helper decodes the Base64 lines the program logs, so
 * assertions can search plain JSON. The exporter is switched off in finally, even when an
 * assertion fails.
 */
package com.calvodex.apminsight.agent.dataexporter;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.jvm.monitor.JvmMonitor;
import com.calvodex.apminsight.agent.metrics.data.transport.MetricDataDispatcher;
import com.calvodex.apminsight.agent.service.JmxService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertTrue;

class DataExporterServiceTest {

    /** The data lines, decoded. */
    private static String received(File exporter) throws Exception {
        StringBuilder all = new StringBuilder();
        // Each line of data.log is one Base64 payload; decoding each one and joining them with
        // newlines keeps payloads apart.
        for (String line : StandIns.read(new File(exporter, "data.log")).split("\n")) {
            all.append(new String(Base64.getDecoder().decode(line), StandardCharsets.UTF_8)).append('\n');
        }
        return all.toString();
    }

    /** A status port in front of the stand-in's: each request is passed on, and the first answered with no status. */
    private static int firstAnsweredWithoutStatus(int standIn) throws Exception {
        // Port 0 lets the OS pick a free port, which is returned for the status port setting.
        ServerSocket front = new ServerSocket(0);
        Thread relay = new Thread(() -> {
            // first is true only for the first accepted connection; every later one is relayed
            // unchanged.
            for (boolean first = true; ; first = false) {
                // Each accepted connection opens a new socket to the stub's status port and
                // carries exactly one request line and one reply line.
                try (Socket agent = front.accept(); Socket stub = new Socket("localhost", standIn)) {
                    stub.getOutputStream().write((new BufferedReader(new InputStreamReader(agent.getInputStream())).readLine() + "\n").getBytes(StandardCharsets.UTF_8));
                    String reply = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
                    // The stub's reply is always read, but the first one is swapped for {}, an
                    // object with no status field.
                    agent.getOutputStream().write(((first ? "{}" : reply) + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // Any socket error ends the relay thread for good.
                    return;
                }
            }
        });
        // Daemon, so the endless accept loop cannot keep the JVM alive.
        relay.setDaemon(true);
        relay.start();
        return front.getLocalPort();
    }

    @Test
    void connectIsRefusedAndBehindItJvmJmxMetricsAndSpansArriveOnTheDataPort(@TempDir File exporter) throws Exception {
        AgentTestSupport.start();
        // ports[0] becomes the status port behind the relay, and ports[1] the data port.
        int[] ports = StandIns.start("exporter/ExporterStub.java", exporter, 3);
        StandIns.set("exporter.enabled", "true", "exporter.status.port", "" + firstAnsweredWithoutStatus(ports[0]), "exporter.data.port", "" + ports[1]);
        try {
            // A reply with no status, then refused: the connect keeps trying; it has left the context the status data an accepted one would.
            ContextInfo context = ContextInfoManager.getInstance().getDefaultContextInfo();
            // connect keeps trying, so it runs on its own thread to avoid blocking the test.
            Thread connect = new Thread(() -> {
                try {
                    JavaAgent.getInstance().getAgentService().connect(context);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            connect.setDaemon(true);
            connect.start();
            // After waiting 1 s the thread must still be alive, showing connect did not return;
            // status.log must show a request carrying force.connect.request true.
            connect.join(1000);
            assertTrue(connect.isAlive() && StandIns.read(new File(exporter, "status.log")).contains("\"force.connect.request\":true"));

            // Behind the check: AgentTestSupport gave the context an instance id.
            // A custom metric, from an MBean attribute named in jmx_extensions.conf.
            File conf = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "jmx_extensions.conf");
            // Each line maps a display name to an MBean object name and attribute, and
            // HeapMemoryUsage.used picks one field of a composite value.
            Files.write(conf.toPath(), "Live threads=java.lang:type=Threading:ThreadCount\nHeap=java.lang:type=Memory:HeapMemoryUsage.used\n".getBytes());
            // refreshNow reads the file before it is deleted, and processJmxExtensions runs only
            // after that read.
            JavaAgent.getInstance().getAgentConfig().refreshNow();
            conf.delete();
            JmxService.getInstance().processJmxExtensions();
            JvmMonitor.getInstance().startPolling();
            // One dispatcher pass sends the polled JVM and JMX values; checkoutAndDispatch then
            // waits until decoded data contains Shop.checkout.
            new MetricDataDispatcher(JavaAgent.getInstance()).run();
            StandIns.checkoutAndDispatch(() -> received(exporter).contains("Shop.checkout"));
        } finally {
            StandIns.set("exporter.enabled", "false");
        }
        String data = received(exporter);
        // Three checks follow: the jvm block flagged data true, both names from
        // jmx_extensions.conf as arrays, and the span for com.example.Shop.checkout.
        assertTrue(data.contains("\"jvm\":{\"data\":true,\"value\":{\"meta\""), data);
        assertTrue(data.contains("\"Live threads\":[") && data.contains("\"Heap\":["), data);
        assertTrue(data.contains("\"fn\":\"com.example.Shop.checkout\""), data);
    }
}

/*
 * Drives three on-demand profiling jobs from one parsed collector reply and checks what each one
 * uploads. The @BeforeAll setup starts the agent and points it at a StandIns collector that writes
 * into a temp directory. It then starts the on-demand task handler thread and a CPU-bound spinner,
 * parses the reply, and starts a thread that keeps growing a list through the agent's enter hook.
 * Each test polls the operation's folder under that directory with awaitUpload until the expected
 * text shows up or the time limit passes. The static running flag is shared by both worker loops
 * and is cleared in @AfterAll, which also puts back the host setting.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.CollectionMapInterceptorDefinition;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One collector reply asks for a 2-minute thread profile, a thread dump and memory-leak
 * profiling at once; the uploads reach the collector stand-in while a busy thread spins and a
 * collection grows.
 */
class ProfilingRequestsTest {
    /**
     * A named ArrayList subclass, so the memory-leak upload can be recognised by this class name
     * rather than by plain ArrayList.
     */
    static class GrowingList extends ArrayList<Object> {
    }

    /**
     * Root directory that the collector writes uploads and requests.log into; awaitUpload reads
     * one subfolder per operation.
     */
    private static File out;
    private static String previousHost;
    private static volatile boolean running = true;

    @BeforeAll
    static void sendRequests() throws Exception {
        AgentTestSupport.start();
        out = Files.createTempDirectory("collector").toFile();
        previousHost = StandIns.useCollector(out);
        // Kept over the file reloads of the agent's settings while the test runs.
        System.setProperty("apminsight.apm.host", JavaAgent.getInstance().getAgentConfig().getAPMHost()[0]);
        // Started before the reply is parsed, so the handler thread is already running when the
        // profiling requests come in.
        WorkerThreadFactory.getInstance().newThread(new OnDemandTasksHandler(), "ondemand-task-handler").start();
        // busy-worker is the thread name that the profile and dump tests search for, and spin
        // keeps it runnable inside one known method.
        new Thread(ProfilingRequestsTest::spin, "busy-worker").start();

        // The data map asks for a thread profile of duration 2, a thread dump tied to action.id
        // a-17, and memory-leak profiling with duration 1 and sampling interval 10; the three
        // tests each check one of these.
        new AgentConfigHelper().parseCollectorResponse(ContextInfoManager.getInstance().getDefaultContextInfo(), Map.of("result", true, "data", Map.of(
                "thread.profile.duration", 2, "n_value", 5, "generate.thread.dump", "true", "action.id", "a-17",
                "memleak.profiling.start", true, "memleak.profiling.duration", 1, "memleak.sampling.interval", 10)));
        // Started only after the reply has been parsed, so its adds go through the handler once
        // leak profiling has been asked for.
        new Thread(ProfilingRequestsTest::grow, "leaking-worker").start();
    }

    @AfterAll
    static void stop() {
        // Ends the spin and grow loops; grow notices at its next check, at most one 500 ms sleep
        // later.
        running = false;
        System.clearProperty("apminsight.apm.host");
        StandIns.set("apm.host", previousHost);
    }

    private static void spin() {
        long x = 0;
        while (running) {
            // The modulo sum gives each pass real work, so thread samples catch the thread
            // executing inside spin.
            x += System.nanoTime() % 7;
        }
    }

    /** Adds to the list as woven ArrayList.add does: the handler's enter call, then the add. */
    private static void grow() {
        GrowingList leak = new GrowingList();
        try {
            while (running) {
                // Each round adds 200 arrays of 64 bytes and then sleeps 500 ms, so the list grows
                // by about 400 elements a second until running is cleared.
                for (int i = 0; i < 200; i++) {
                    Object[] element = {new byte[64]};
                    // The list is passed as the receiver, so whatever the handler tracks for this
                    // call is tied to this GrowingList instance.
                    JavaAgent.getHandler().enterMethod(CollectionMapInterceptorDefinition.name, "java/util/ArrayList", "add", leak, element, null);
                    // Adds element[0], the same object handed to the handler, so the list holds
                    // what the handler saw.
                    leak.add(element[0]);
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException ignored) {
        }
    }

    /** The text of every upload of one operation (multipart parts included), waiting up to the limit for one holding the text. */
    private static String awaitUpload(String operation, String expected, long seconds) throws Exception {
        // Starts empty, so the loop makes at least one scan whenever seconds is positive.
        String all = "";
        // Rescans once a second until the joined text contains expected or the deadline passes;
        // for example, seconds 30 allows about 30 scans.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end && !all.contains(expected); Thread.sleep(1000)) {
            File dir = new File(out, operation);
            // A folder that does not exist yet gives an empty stream, so polls made before any
            // upload just leave all empty.
            try (Stream<java.nio.file.Path> files = dir.isDirectory() ? Files.walk(dir.toPath()) : Stream.empty()) {
                all = files.filter(Files::isRegularFile).map(p -> {
                    try {
                        // Each file adds its name and its contents, so tests can search for part
                        // names such as pTree: or dump1:; ISO-8859-1 maps every byte to a char, so
                        // binary parts always decode.
                        return p.getFileName() + ":" + Files.readString(p, java.nio.charset.StandardCharsets.ISO_8859_1);
                    } catch (IOException e) {
                        // A file that can't be read counts as empty for this scan and is read
                        // again on the next pass.
                        return "";
                    }
                }).reduce("", String::concat);
            }
        }
        // Once time runs out, the failure message carries all the collected text.
        assertTrue(all.contains(expected), operation + " lacks " + expected + ": " + all);
        return all;
    }

    @Test
    void threadProfileTreeHoldsTheBusyMethod() throws Exception {
        // The 200-second limit leaves room for the 2-minute profile to finish and upload.
        String upload = awaitUpload("thread_profiler_v2", "pTree:", 200);
        // The spin method must appear as an "se" value, which shows the busy thread was sampled
        // inside it.
        assertTrue(upload.contains("\"se\":\"" + ProfilingRequestsTest.class.getName() + ".spin\""), upload);
        // The profile upload must also hold a dump1 part that lists busy-worker.
        assertTrue(upload.contains("dump1:") && upload.contains("\"busy-worker\""), upload);
    }

    @Test
    void threadDumpAnswersTheAction() throws Exception {
        awaitUpload("thread_dump", "\"busy-worker\"", 30);
        // (?s) lets .* span lines, while [^\n]* keeps the query on the POST line, which must carry
        // action.id=a-17 and status 200.
        assertTrue(Files.readString(new File(out, "requests.log").toPath()).matches("(?s).*POST /arh/thread_dump\\?[^\n]*&action.id=a-17 200.*"));
    }

    @Test
    void memoryLeakDataNamesTheGrowingCollection() throws Exception {
        // ArrayList must have been retransformed so that its add calls are woven.
        assertTrue(AgentTestSupport.RETRANSFORMED.contains(ArrayList.class));
        String upload = awaitUpload("memory_leak_data", "\"class_name\":\"" + GrowingList.class.getName() + "\"", 60);
        // Besides the class name, the leak upload must carry a type of 1001.
        assertTrue(upload.contains("\"type\":1001"), upload);
    }
}

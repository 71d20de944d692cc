package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.art.dispatcher.ARTDataDispatcher;
import com.calvodex.apminsight.agent.art.processor.ARTDataProcessor;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the stand-ins of stubs/ as processes (ended with the test JVM) and changes agent settings.
 */
public final class StandIns {

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/collector or stubs/exporter with the given ports and folder. */
    public static int[] start(String stub, File dir, int ports) throws Exception {
        String[] command = new String[ports + 3];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "../stubs/" + stub;
        int[] chosen = new int[ports];
        for (int i = 0; i < ports; i++) {
            command[i + 2] = String.valueOf(chosen[i] = freePort());
        }
        command[ports + 2] = dir.getPath();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // The first line comes once it listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return chosen;
    }

    public static int collector(File dir) throws Exception {
        return start("collector/CollectorStub.java", dir, 1)[0];
    }

    /** Points the agent at a collector stand-in storing in dir; returns the address it had. */
    public static String useCollector(File dir) throws Exception {
        String host = JavaAgent.getInstance().getAgentConfig().getAPMHost()[0];
        set("apm.host", "http://localhost:" + collector(dir));
        return host;
    }

    /** Every payload the collector stand-in stored for the operation. */
    public static String stored(File dir, String operation) throws IOException {
        StringBuilder all = new StringBuilder();
        File[] files = new File(dir, operation).listFiles();
        for (File file : files == null ? new File[0] : files) {
            all.append(read(file)).append('\n');
        }
        return all.toString();
    }

    public static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A woven Shop.checkout, with the processors running and ART data dispatched until done (10 s at most). */
    public static void checkoutAndDispatch(Callable<Boolean> done) throws Exception {
        SequenceProcessor sequences = new SequenceProcessor();
        ARTDataProcessor art = new ARTDataProcessor();
        Thread sequenceThread = new Thread(sequences);
        sequenceThread.start();
        new Thread(art).start();
        Class<?> shop = AgentTestSupport.weave("com.example.Shop");
        try {
            shop.getMethod("checkout", Runnable.class, int[].class).invoke(shop.getConstructor().newInstance(), (Runnable) () -> { }, new int[]{2, 3});
            for (int i = 0; i < 50 && !done.call(); i++) {
                Thread.sleep(200);
                new ARTDataDispatcher().run();
            }
        } finally {
            sequences.stop();
            sequenceThread.interrupt();
            art.shutdown();
        }
    }

    /**
     * Runs the main class in a JVM under the built agent jar, with home as its apminsight.home and
     * the application's classes and libraries (the agent's own come from the agent jar); returns
     * its output once it has ended (within the seconds given) with exit code 0.
     */
    public static String runUnderAgent(File home, int seconds, Class<?> main, String... args) throws Exception {
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if ((!entry.endsWith("classes") || entry.endsWith("test-classes")) && !entry.contains("apminsight")) {
                classPath.append(File.pathSeparator).append(entry);
            }
        }
        String[] command = {System.getProperty("java.home") + "/bin/java", "-Dapminsight.home=" + home,
                "-javaagent:" + System.getProperty("agent.jar"), "-cp", classPath.substring(1), main.getName()};
        String[] all = java.util.Arrays.copyOf(command, command.length + args.length);
        System.arraycopy(args, 0, all, command.length, args.length);
        File out = new File(home, "stdout.txt");
        File err = new File(home, "stderr.txt");
        Process app = new ProcessBuilder(all).redirectOutput(out).redirectError(err).start();
        boolean ended = app.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
        app.destroyForcibly();
        if (!ended || app.exitValue() != 0) {
            throw new AssertionError((ended ? "exit " + app.exitValue() : "not ended") + ": " + read(err) + read(out));
        }
        return read(out);
    }

    /** The items (element 2) of every payload the collector stand-in stored for the operation. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> storedItems(File dir, String operation) throws IOException {
        List<T> items = new ArrayList<>();
        for (String payload : stored(dir, operation).split("\n")) {
            items.addAll((List<T>) ((JSONArray) JSONValue.parse(payload)).get(2));
        }
        return items;
    }

    public static void set(String... keyValues) {
        Map<String, String> settings = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.put(keyValues[i], keyValues[i + 1]);
        }
        JavaAgent.getInstance().getAgentConfig().updateAgentUserConfig(settings);
        JavaAgent.getInstance().getAgentConfig().reinit();
    }
}

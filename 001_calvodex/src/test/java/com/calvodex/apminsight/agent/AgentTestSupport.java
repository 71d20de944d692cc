package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.sequence.process.AsyncSequenceProcessor;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONStreamAware;
import com.calvodex.org.json.simple.JSONValue;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Starts the agent once in the test JVM through JavaAgent.premain, as -javaagent does: a temporary
 * apminsight.home (licence key, application name, collector address on a closed local port, and an
 * instrumentation.conf) and a stand-in Instrumentation that records transformers and retransform
 * requests. The default context is then given an instance id, as an accepted connect would.
 */
public final class AgentTestSupport {
    public static final String APP_NAME = "engine-test";
    public static final List<ClassFileTransformer> TRANSFORMERS = new CopyOnWriteArrayList<>();
    /** What the stand-in reports as loaded classes, and the classes it was asked to retransform. */
    public static final List<Class<?>> LOADED = new CopyOnWriteArrayList<>();
    public static final List<Class<?>> RETRANSFORMED = new CopyOnWriteArrayList<>();
    private static File home;

    private AgentTestSupport() {
    }

    public static synchronized File start() throws Exception {
        if (home != null) {
            return home;
        }
        File dir = Files.createTempDirectory("apminsight-home").toFile();
        Files.writeString(dir.toPath().resolve("apminsight.conf"), "license.key=test_licence_key\napplication.name=" + APP_NAME
                + "\napm.host=http://localhost:" + StandIns.freePort() + "\n");
        Files.writeString(dir.toPath().resolve("instrumentation.conf"), "com.example.Shop=checkout,pay,find:Billing\ncom.example.[Broken=run\n");
        System.setProperty("apminsight.home", dir.getPath());
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(AgentTestSupport.class.getClassLoader(),
                new Class<?>[]{Instrumentation.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addTransformer":
                            TRANSFORMERS.add((ClassFileTransformer) args[0]);
                            return null;
                        case "getAllLoadedClasses":
                            return LOADED.toArray(new Class<?>[0]);
                        case "retransformClasses":
                            RETRANSFORMED.addAll(Arrays.asList((Class<?>[]) args[0]));
                            return null;
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        JavaAgent.premain(null, inst);
        ContextInfoManager.getInstance().getDefaultContextInfo().setInstanceID("engine-test-instance");
        home = dir;
        return home;
    }

    /** Loads a test class, woven by the registered transformers, in a fresh child class loader. */
    public static Class<?> weave(String className) throws Exception {
        return wovenLoader(className::equals).loadClass(className);
    }

    /** A fresh child class loader that loads the classes named, woven by the registered transformers, itself. */
    public static ClassLoader wovenLoader(Predicate<String> names) {
        return new ClassLoader(AgentTestSupport.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!names.test(name)) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        for (ClassFileTransformer transformer : TRANSFORMERS) {
                            byte[] woven = transformer.transform(this, name.replace('.', '/'), null, null, bytes);
                            bytes = woven != null ? woven : bytes;
                        }
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }

    /** Starts a SequenceProcessor on a thread of its own. */
    public static SequenceProcessor startProcessor() {
        SequenceProcessor processor = new SequenceProcessor();
        new Thread(processor).start();
        return processor;
    }

    /** Stops the processor; the header queued wakes it from its wait. */
    public static void stopProcessor(SequenceProcessor processor) {
        processor.stop();
        SequenceHeaderQueue.add(new SequenceHeader());
    }

    /** Starts, as the services an accepted connect starts, an AsyncSequenceProcessor checking every 50 ms. */
    public static AsyncSequenceProcessor startAsyncProcessor() throws Exception {
        AsyncSequenceProcessor asyncProcessor = new AsyncSequenceProcessor();
        setAsyncProcessor(asyncProcessor);
        AsyncTracerService.getInstance().init(Map.of("async.queue.check.interval", "50"));
        new Thread(asyncProcessor).start();
        return asyncProcessor;
    }

    public static void stopAsyncProcessor(AsyncSequenceProcessor asyncProcessor) throws Exception {
        asyncProcessor.stop();
        setAsyncProcessor(null);
    }

    private static void setAsyncProcessor(AsyncSequenceProcessor asyncProcessor) throws Exception {
        Field field = JavaAgentService.class.getDeclaredField("asyncSeqProcessor");
        field.setAccessible(true);
        field.set(JavaAgent.getInstance().getAgentService(), asyncProcessor);
    }

    /** The metric of a background namespace once it has counted the transactions, as written to JSON. */
    public static JSONArray awaitMetric(String name, long count) throws Exception {
        for (int i = 0; i < 100; i++) {
            Metric metric = MetricStoreController.getMetricStore().findBackgroundMetric("transaction/bckgrnd/" + name);
            JSONArray data = metric == null ? null : json(metric.getMetricData());
            if (data != null && ((List<?>) data.get(0)).get(3).equals(count)) {
                return data;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + " not counted " + count);
    }

    /** The data as written to JSON and parsed back. */
    @SuppressWarnings("unchecked")
    public static <T> T json(JSONStreamAware data) throws Exception {
        StringWriter out = new StringWriter();
        data.writeJSONString(out);
        return (T) JSONValue.parse(out.toString());
    }
}

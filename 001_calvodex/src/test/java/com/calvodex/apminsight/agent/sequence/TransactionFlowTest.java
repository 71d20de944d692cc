/*
 * Drives background transactions through the agent's tracking path and checks what comes out:
 * metrics awaited by name, the JSON uploads the test data mode writes, and traces in the trace
 * store. Trackers are either built by hand or produced by weaving a sample class. Each one is
 * entered with transformTracker on the space from SEQUENCE_BOOK.get() and finished with quit
 * followed by cleanAndUpdate; the job helper runs a root and its children in that order. One
 * SequenceProcessor is started before all tests and stopped after them, and it consumes the
 * finished transactions. Tests that change settings through reInitialize or StandIns restore them
 * in finally blocks, because the configuration is static and later tests see it.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentAPIHandler;
import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.metrics.data.transport.MetricDataDispatcher;
import com.calvodex.apminsight.agent.sequence.process.AsyncSequenceProcessor;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.objectweb.asm.Opcodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Transactions from their trackers through SequenceSpace and the SequenceProcessor to the minute's
 * metrics and traces.
 */
class TransactionFlowTest {
    /**
     * Shared by every test: awaitMetric in any test only completes while this processor runs,
     * between start and stop.
     */
    private static SequenceProcessor processor;
    /**
     * Config of the default context; background sequence settings changed through it stay in force
     * for all later tests until they are set back.
     */
    private static ApplicationConfig appConfig;

    @BeforeAll
    static void start() throws Exception {
        AgentTestSupport.start();
        // Set before any upload happens, so the dispatcher writes the testdata_ files in the
        // instance directory that uploaded reads back.
        StandIns.set("test.write.data", "true");
        appConfig = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig();
        processor = AgentTestSupport.startProcessor();
    }

    @AfterAll
    static void stop() {
        AgentTestSupport.stopProcessor(processor);
    }

    /**
     * The tracker is not entered yet; its signature later reads "com.example.Dao." plus the
     * method, which is the form the children assertions use.
     */
    private static AbstractTracker tracker(String method, Component component) {
        return new DefaultTracker(new BasicPointcutProperties("com/example/Dao", method, component), null, null);
    }

    private static void close(AbstractTracker tracker, Throwable error) {
        // A null error ends the tracker as a normal return; anything else ends it as a throw
        // carrying that error. Both calls act on the space SEQUENCE_BOOK.get() gives on the
        // calling thread, so close runs on the thread that entered the tracker, as the worker in
        // the async test does.
        tracker.quit(error == null ? Opcodes.RETURN : Opcodes.ATHROW, error);
        SequenceSpace.SEQUENCE_BOOK.get().cleanAndUpdate(tracker);
    }

    /** A background job: root, then each child opened and closed in turn ("fail" throwing, a rejected one skipped). */
    private static CustomAPITracker job(String name, Component component, int millis, Throwable error, AbstractTracker... children) {
        CustomAPITracker root = new CustomAPITracker(new BasicPointcutProperties("com/example/Jobs", "run", component), null, null);
        // The custom name is what awaitMetric is asked for, e.g. job("sampled", ...) is counted
        // under "sampled".
        root.setCustomSequenceName(name);
        SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
        space.transformTracker(root);
        for (AbstractTracker child : children) {
            // A child that transformTracker does not take comes back as null and is never quit or
            // cleaned; the tracker limit test depends on call2 and call6 being skipped this way.
            if (space.transformTracker(child) != null) {
                // The "fail" suffix is how shortTrackersAreDroppedUnlessExternalOrErroneous gets
                // an erroneous child that survives the drop threshold.
                close(child, child.getTrackerSignature().endsWith("fail") ? new IllegalStateException("fail") : null);
            }
        }
        root.quit(error == null ? Opcodes.RETURN : Opcodes.ATHROW, error);
        // Sets the end to the start plus millis, so the root's duration is exactly the given value
        // whatever the real run took; this comes after quit, so it is the last time written before
        // cleanAndUpdate, and the trace test's 200, 150, 300 and 100 rely on it.
        root.updateTotalTime(root.getStartTime() + millis);
        space.cleanAndUpdate(root);
        return root;
    }

    /** The item of the operation's last upload (as the test mode writes it) that the test picks. */
    private static Object uploaded(String operation, Predicate<Object> picked) throws Exception {
        // Only the last line of the file is used, the most recent upload; entry 2 of that JSON
        // array holds the items searched in order.
        List<String> lines = Files.readAllLines(new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "testdata_" + operation + ".txt").toPath());
        for (Object item : (JSONArray) ((JSONArray) JSONValue.parse(lines.get(lines.size() - 1))).get(2)) {
            if (picked.test(item)) {
                return item;
            }
        }
        // fail always throws; its generic return type only lets it stand as the method's return
        // value.
        return fail(operation + " upload lacks it");
    }

    @Test
    void customRootBringsItsMetricAndAnErroneousTraceInTheMinutesUpload() throws Exception {
        Class<?> shop = AgentTestSupport.weave("com.example.Shop");
        Object woven = shop.getConstructor().newInstance();
        Runnable probe = () -> {
            SequenceSpace.SEQUENCE_BOOK.get().setTransactionName("orders");
            SequenceSpace.SEQUENCE_BOOK.get().addCustomParameter("order", "42");
        };
        shop.getMethod("checkout", Runnable.class, int[].class).invoke(woven, probe, new int[]{2, 3});
        // The second run throws out of checkout, and reflection wraps that in
        // InvocationTargetException; the upload later counts one IllegalArgumentException for it.
        assertThrows(InvocationTargetException.class, () -> shop.getMethod("checkout", Runnable.class, int[].class).invoke(woven, probe, new int[]{4, -1}));
        AgentTestSupport.awaitMetric("orders", 2);
        Thread.sleep(200);
        // Running the dispatcher directly writes this minute's data and trace uploads now, which
        // uploaded then reads.
        new MetricDataDispatcher(JavaAgent.getInstance()).run();

        String orders = "transaction/bckgrnd/orders";
        // Picks the metric entry whose "ns" is the background namespace "transaction/bckgrnd/"
        // followed by the name the probe set.
        JSONArray data = (JSONArray) ((JSONObject) uploaded("data", m -> orders.equals(((JSONObject) m).get("ns")))).get("data");
        // Entries 3 and 4 of the summary array are expected to be 2 and 1 after the two runs, one
        // of which threw.
        assertEquals(List.of(2L, 1L), ((List<?>) data.get(0)).subList(3, 5));
        JSONObject sack = (JSONObject) data.get(1);
        // Four pay calls (the second pass of each loop summed by its loop tracker), one failed.
        JSONObject billing = (JSONObject) ((List<?>) sack.get("components")).get(0);
        assertEquals(List.of(1, "BILLING", 4L, 1L), List.of(((List<?>) sack.get("components")).size(), billing.get("name"), billing.get("ct"), billing.get("error")));
        assertEquals(1L, ((Map<?, ?>) sack.get("logmetric")).get(IllegalArgumentException.class.getName()));

        JSONArray trace = (JSONArray) uploaded("trace", t -> orders.equals(((JSONObject) ((JSONArray) t).get(0)).get("t_name")));
        JSONObject info = (JSONObject) trace.get(0);
        assertEquals(16L, info.get("trace_reason"));
        // The probe runs in both transactions, and the values it adds are kept per addition, so
        // "42" appears twice even though it repeats.
        assertEquals(Map.of("order", List.of("42", "42")), info.get("custom_params"));
        assertEquals(IllegalArgumentException.class.getName(), ((JSONObject) ((JSONArray) info.get("loginfo")).get(0)).get("err_clz"));
        // In a trace node, index 2 holds the method name and index 5 the child list; the root
        // node's first child is the loop tracker, and pay is the first child of that loop.
        JSONArray loop = (JSONArray) ((JSONArray) ((JSONArray) trace.get(1)).get(5)).get(0);
        assertEquals("com.example.Shop.checkout", ((JSONArray) trace.get(1)).get(2));
        assertTrue(((String) loop.get(2)).startsWith("Loop in com.example.Shop.checkout"), loop.toString());
        assertEquals("com.example.Shop.pay", ((JSONArray) ((JSONArray) loop.get(5)).get(0)).get(2));
    }

    @Test
    void transactionMarkedToBeDiscardedGetsNoTrackersBelowItsRootAndIsDropped() throws Exception {
        Class<?> shop = AgentTestSupport.weave("com.example.Shop");
        List<Tracker> steps = new ArrayList<>();
        Runnable probe = () -> {
            SequenceSpace.SEQUENCE_BOOK.get().setTransactionName("discarded");
            steps.add(JavaAgentAPIHandler.startTracker("step", null));
            JavaAgentAPIHandler.stopTracker(steps.get(steps.size() - 1), null);
        };
        // With background tracking off, checkout still runs, but startTracker inside the probe
        // returns null; the finally block turns tracking back on even if the call fails.
        appConfig.getBackgroundSeqConfig().reInitialize(Map.of("bgtransaction.tracking.enabled", "false"));
        try {
            shop.getMethod("checkout", Runnable.class, int[].class).invoke(shop.getConstructor().newInstance(), probe, new int[]{2, 3});
        } finally {
            appConfig.getBackgroundSeqConfig().reInitialize(Map.of("bgtransaction.tracking.enabled", "true"));
        }
        // Two nulls: the probe ran twice during that checkout and neither step was started.
        assertEquals(Arrays.asList(null, null), steps);
        shop.getMethod("checkout", Runnable.class, int[].class).invoke(shop.getConstructor().newInstance(), probe, new int[]{2});
        // The marker is finished after the checkout runs and is awaited first, so the later check
        // on "discarded" reads a settled count and not an early one.
        job("discarded-marker", Component.HTTP_CALL, 5, null);
        AgentTestSupport.awaitMetric("discarded-marker", 1);
        // Only the run listened to again is counted.
        AgentTestSupport.awaitMetric("discarded", 1);
    }

    @Test
    void samplingFactorTwoListensToEverySecondTransaction() throws Exception {
        // One job before the factor changes makes the baseline count 1.
        job("sampled", Component.HTTP_CALL, 5, null);
        AgentTestSupport.awaitMetric("sampled", 1);
        appConfig.getBackgroundSeqConfig().reInitialize(Map.of("bgtransaction.sampling.factor", "2"));
        try {
            for (int i = 0; i < 4; i++) {
                // With factor 2 every second of these four is listened to, adding 2 and bringing
                // the total to 3.
                job("sampled", Component.HTTP_CALL, 5, null);
            }
            // Of an inactive context, none is listened to.
            ContextInfoManager.getInstance().getDefaultContextInfo().setAgentState(AgentState.UNMANAGED);
            for (int i = 0; i < 2; i++) {
                // These two add nothing, so the expected total stays at 3.
                job("sampled", Component.HTTP_CALL, 5, null);
            }
        } finally {
            // The state is set back before the factor, both in finally, so a failed assertion
            // cannot leave the context unmanaged for other tests.
            ContextInfoManager.getInstance().getDefaultContextInfo().setAgentState(AgentState.MANAGED);
            appConfig.getBackgroundSeqConfig().reInitialize(Map.of("bgtransaction.sampling.factor", "1"));
        }
        job("sampled-marker", Component.HTTP_CALL, 5, null);
        AgentTestSupport.awaitMetric("sampled-marker", 1);
        AgentTestSupport.awaitMetric("sampled", 3);
    }

    @Test
    void mergePatternPutsTwoTransactionsUnderOneName() throws Exception {
        File conf = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "transaction_merge_patterns.conf");
        // The written line holds the regex Jobs\.(import|export) mapped to Jobs.transfer;
        // SequenceNameChanger.initialize reads it from this file.
        Files.write(conf.toPath(), "# merged jobs\nJobs\\.(import|export)=Jobs.transfer\n".getBytes());
        SequenceNameChanger.initialize(conf);
        try {
            for (String method : new String[]{"import", "export"}) {
                // No custom name is set here, so each root's name comes from its class and method,
                // Jobs.import and Jobs.export, which the pattern folds into one.
                CustomAPITracker root = new CustomAPITracker(new BasicPointcutProperties("com/example/Jobs", method, Component.HTTP_CALL), null, null);
                SequenceSpace.SEQUENCE_BOOK.get().transformTracker(root);
                close(root, null);
            }
        } finally {
            Files.delete(conf.toPath());
            // Initializing again after the file is deleted drops the patterns, so later tests keep
            // their own names.
            SequenceNameChanger.initialize(conf);
        }
        // Both roots count under the merged name, giving 2.
        AgentTestSupport.awaitMetric("Jobs.transfer", 2);
    }

    @Test
    void asyncCalleeJoinsItsCallersTransaction() throws Exception {
        // The async processor is only needed here, so it is started in the test and stopped in its
        // finally block.
        AsyncSequenceProcessor asyncProcessor = AgentTestSupport.startAsyncProcessor();
        try {
            CustomAPITracker root = new CustomAPITracker(new BasicPointcutProperties("com/example/Jobs", "async"), null, null);
            SequenceSpace.SEQUENCE_BOOK.get().transformTracker(root);
            CallerAsyncRootTracker caller = new CallerAsyncRootTracker(new BasicPointcutProperties("com/example/Client", "send", Component.HTTP_CALL), null, null);
            SequenceSpace.SEQUENCE_BOOK.get().transformTracker(caller);
            close(caller, null);
            close(root, null);
            // After the caller and the root have both closed, the caller is still not completed
            // and shares the root's trace ID: the transaction waits for its callee.
            assertTrue(!caller.isTxnCompleted() && caller.getTraceID().equals(root.getTraceID()));
            Thread worker = new Thread(() -> {
                // The callee is built on another thread and is given the caller, which is how its
                // tree is attached to the caller's transaction.
                CalleeAsyncRootTracker callee = new CalleeAsyncRootTracker(new BasicPointcutProperties("com/example/Worker", "handle"), null, null, caller);
                SequenceSpace.SEQUENCE_BOOK.get().transformTracker(callee);
                AbstractTracker query = tracker("save", Component.MYSQL);
                SequenceSpace.SEQUENCE_BOOK.get().transformTracker(query);
                close(query, null);
                close(callee, new IllegalStateException("worker failed"));
            });
            worker.start();
            worker.join();
            // awaitMetric returns the metric's data array; entry 1 is the object holding
            // components and logmetric.
            JSONObject sack = (JSONObject) AgentTestSupport.awaitMetric("Jobs.async", 1).get(1);
            // The callee's tree hangs under the caller, and its query and error count in the transaction.
            assertEquals(List.of("com.example.Dao.save MYSQL"), children(caller.child));
            assertEquals(3, ((List<?>) sack.get("components")).size(), sack.toString());
            assertEquals(1L, ((Map<?, ?>) sack.get("logmetric")).get(IllegalStateException.class.getName()));
        } finally {
            AgentTestSupport.stopAsyncProcessor(asyncProcessor);
        }
    }

    /**
     * Walks one level only, from root.child along sibling links, and gives each node as its
     * signature plus its component, e.g. "com.example.Dao.query MYSQL".
     */
    private static List<String> children(AbstractTracker root) {
        List<String> children = new ArrayList<>();
        for (AbstractTracker t = root.child; t != null; t = t.sibling) {
            children.add(t.getTrackerSignature() + " " + t.getPointcutProperties().getComponent());
        }
        return children;
    }

    @Test
    void shortTrackersAreDroppedUnlessExternalOrErroneous() {
        // The children close at once, well under the threshold of 50: quick is a short APP_CODE
        // call and is dropped, query is kept as an external MYSQL call, and fail is kept because
        // it ends with an error.
        appConfig.getBackgroundSeqConfig().reInitialize(Map.of("bgtransaction.tracker.drop.threshold", "50"));
        try {
            CustomAPITracker root = job("drop", Component.APP_CODE, 5, null, tracker("quick", Component.APP_CODE), tracker("query", Component.MYSQL), tracker("fail", Component.APP_CODE));
            assertEquals(List.of("com.example.Dao.query MYSQL", "com.example.Dao.fail APP CODE"), children(root));
        } finally {
            // Setting the threshold back to 0 in finally keeps short trackers for the other tests.
            appConfig.getBackgroundSeqConfig().reInitialize(Map.of("bgtransaction.tracker.drop.threshold", "0"));
        }
    }

    @Test
    void atTheTrackerLimitOnlyExternalCallsAreTakenAndAtTwiceItNone() {
        // A limit of 3 counts the root; the value is set back to 1000 in finally.
        StandIns.set("transaction.max.trackers", "3");
        try {
            AbstractTracker[] calls = new AbstractTracker[7];
            for (int i = 0; i < calls.length; i++) {
                // call0 to call2 are APP_CODE and call3 to call6 are MYSQL: call2 is refused at
                // the limit and call6 at six trackers, twice the limit.
                calls[i] = tracker("call" + i, i < 3 ? Component.APP_CODE : Component.MYSQL);
            }
            // The root and two calls reach the limit; three more external calls reach twice it.
            assertEquals(List.of("com.example.Dao.call0 APP CODE", "com.example.Dao.call1 APP CODE", "com.example.Dao.call3 MYSQL",
                    "com.example.Dao.call4 MYSQL", "com.example.Dao.call5 MYSQL"), children(job("limit", Component.APP_CODE, 5, null, calls)));
        } finally {
            StandIns.set("transaction.max.trackers", "1000");
        }
    }

    @Test
    void slowerTraceReplacesTheKeptOneAndANewExceptionIsAddedBesideIt() throws Exception {
        // With this threshold every one of these jobs qualifies for a trace; the threshold is set
        // back to 2 in finally.
        appConfig.getBackgroundSeqConfig().reInitialize(Map.of("bgtransaction.trace.threshold", "0.1"));
        try {
            // Drains the store first, so only this test's traces are read at the end.
            SequenceService.getInstance().getSequenceTraceStore().getSequenceTracesToSend();
            // Of the three plain runs, only one trace is kept, and each slower run replaces it,
            // leaving the 300 one.
            for (int millis : new int[]{200, 150, 300}) {
                job("traced", Component.APP_CODE, millis, null, tracker("query", Component.MYSQL));
            }
            // A faster run that fails with a new exception is kept as a second trace, next to the
            // slow one.
            job("traced", Component.APP_CODE, 100, new IllegalStateException("new"), tracker("query", Component.MYSQL));
            job("traced-marker", Component.HTTP_CALL, 5, null);
            // Waiting for the marker means the four traced jobs have been processed before the
            // store is read.
            AgentTestSupport.awaitMetric("traced-marker", 1);
        } finally {
            appConfig.getBackgroundSeqConfig().reInitialize(Map.of("bgtransaction.trace.threshold", "2"));
        }
        List<String> traces = new ArrayList<>();
        for (SequenceTrace trace : SequenceService.getInstance().getSequenceTraceStore().getSequenceTracesToSend()) {
            JSONObject info = (JSONObject) AgentTestSupport.<JSONArray>json(trace).get(0);
            if ("transaction/bckgrnd/traced".equals(info.get("t_name"))) {
                traces.add(info.get("trace_reason") + "@" + info.get("r_time"));
            }
        }
        // Sorting the "reason@time" strings makes the order fixed, so "1@300" comes before
        // "32@100".
        traces.sort(null);
        assertEquals(List.of("1@300", "32@100"), traces);
    }
}

/*
 * Checks the agent's bytecode weaving on sample classes. It covers tracing of a class named in the
 * conf, loop trackers, a driver's inherited default method, retransforming a class after collector
 * definitions arrive, and instrumenting a method found in sampled stacks. AgentTestSupport.start
 * runs once per class and returns the agent home, whose log the last test reads. Each test loads a
 * newly woven copy with AgentTestSupport.weave and calls it reflectively. It passes a probe
 * Runnable that the sample code runs inside the call, and the probe records what SequenceSpace
 * shows at that moment.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceAnalyser;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceStore;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.example.Report;
import com.example.Shop;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassTransformerTest {
    /**
     * Agent home returned by AgentTestSupport.start; the conf-warning test reads its log file.
     */
    private static File home;

    @BeforeAll
    static void startAgent() throws Exception {
        home = AgentTestSupport.start();
    }

    /** What the probe sees inside a woven call: the root's signature and component, and the open loop. */
    private static Runnable probe(List<String> seen) {
        return () -> {
            SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
            RootTracker root = space.getRootTracker();
            // Records "untraced" when no transaction is active. Otherwise it records the root's
            // signature and component, plus " in loop of" and the top open loop's signature when a
            // loop is open, e.g. "com/example/Shop.checkout <Billing component>".
            seen.add(!space.isActiveTransaction() ? "untraced" : root.getPointcutProperties().getSignature() + " " + root.getPointcutProperties().getComponent()
                    + (space.openLoopTracker.isEmpty() ? "" : " in loop of " + space.openLoopTracker.peek().getTrackerSignature()));
        };
    }

    @Test
    void confClassIsTracedWithOutputAndExceptionsUnchanged() throws Exception {
        Class<?> shop = AgentTestSupport.weave("com.example.Shop");
        Method checkout = shop.getMethod("checkout", Runnable.class, int[].class);
        Object woven = shop.getConstructor().newInstance();
        List<String> seen = new ArrayList<>();

        // The unwoven Shop and the woven copy must return the same result; the varargs 2, 3 and
        // int[]{2, 3} are the same call.
        assertEquals(new Shop().checkout(() -> { }, 2, 3), checkout.invoke(woven, probe(seen), new int[]{2, 3}));
        // The probe ran inside checkout, which is the root with the Billing component from the
        // conf.
        assertTrue(seen.get(0).startsWith("com/example/Shop.checkout " + Component.get("Billing")), seen.toString());
        // A price of -1 makes checkout throw; reflection wraps the exception, and weaving must
        // leave its message unchanged.
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> checkout.invoke(woven, probe(seen), new int[]{-1}));
        assertEquals("price -1", thrown.getCause().getMessage());
        // Even after the exception, no transaction may stay active on this thread.
        assertFalse(SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction());
    }

    @Test
    void loopGetsItsTrackerClosedAlsoOnReturnFromInside() throws Exception {
        Class<?> shop = AgentTestSupport.weave("com.example.Shop");
        Object woven = shop.getConstructor().newInstance();
        List<String> seen = new ArrayList<>();

        // With prices 4 and 5 the probe records two entries, and the second must be inside an open
        // loop.
        shop.getMethod("checkout", Runnable.class, int[].class).invoke(woven, probe(seen), new int[]{4, 5});
        assertEquals(2, seen.size());
        assertTrue(seen.get(1).contains(" in loop of "), seen.toString());
        // find returns 7 from inside its loop; after that, no loop tracker may stay open and no
        // transaction stay active.
        assertEquals(7, shop.getMethod("find", int.class, int[].class).invoke(woven, 7, new int[]{1, 7, 9}));
        assertTrue(SequenceSpace.SEQUENCE_BOOK.get().openLoopTracker.isEmpty());
        assertFalse(SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction());
    }

    @Test
    void interfaceDefaultMethodIsWovenForTheClassesInheritingIt() throws Exception {
        // This loader weaves only classes whose names start with com.datastax.
        ClassLoader driver = AgentTestSupport.wovenLoader(name -> name.startsWith("com.datastax."));
        Method execute = driver.loadClass("com.datastax.oss.driver.api.core.cql.SyncCqlSession").getMethod("execute", driver.loadClass("com.datastax.oss.driver.api.core.cql.Statement"));
        Object statement = driver.loadClass("com.datastax.oss.driver.api.core.cql.SimpleStatement").getMethod("newInstance", String.class).invoke(null, "SELECT * FROM system.local");
        // A driver session that inherits execute(Statement); it wraps no session, so the call fails.
        Object session = driver.loadClass("com.datastax.dse.driver.internal.core.session.DefaultDseSession").getConstructors()[0].newInstance((Object) null);
        Class<?> shop = AgentTestSupport.weave("com.example.Shop");
        List<Object> seen = new ArrayList<>();
        // pay runs the lambda inside its own traced call, with 1 as its int argument, so the
        // driver call below happens in a transaction.
        shop.getMethod("pay", Runnable.class, int.class).invoke(shop.getConstructor().newInstance(), (Runnable) () -> {
            assertThrows(InvocationTargetException.class, () -> execute.invoke(session, statement));
            // Even though execute failed, its closed tracker remains and carries the signature and
            // component.
            AbstractTracker cql = SequenceSpace.SEQUENCE_BOOK.get().getCurrentClosedTracker();
            Collections.addAll(seen, cql.getTrackerSignature(), cql.getPointcutProperties().getComponent());
        }, 1);
        // The signature names SyncCqlSession, where the default method is declared, not
        // DefaultDseSession, the class that inherits it.
        assertEquals(List.of("com.datastax.oss.driver.api.core.cql.SyncCqlSession.execute", Component.CASSANDRA), seen);
    }

    @Test
    void escapedClassIsRetransformedForCollectorInstrumentation() throws Exception {
        // Report is woven and run before any definition names it, so the first probe records
        // untraced.
        Class<?> loadedBefore = AgentTestSupport.weave("com.example.Report");
        // Listing it in LOADED makes it a class the agent sees as already loaded, so new
        // definitions must go through retransformation.
        AgentTestSupport.LOADED.add(loadedBefore);
        List<String> seen = new ArrayList<>();
        loadedBefore.getMethod("build", Runnable.class).invoke(loadedBefore.getConstructor().newInstance(), probe(seen));

        // Two methods of one class, given within the same millisecond, each get their definition.
        InterceptorDefinitionFactory.getInstance().loadInterceptorsFromServer(Map.of(Report.class.getName(), Map.of("build", "Reports", "monthly", "Reports")));
        assertTrue(AgentTestSupport.RETRANSFORMED.contains(loadedBefore));
        // Weaving again picks up the new definitions, and both build and monthly are then traced
        // under the Reports component.
        Class<?> retransformed = AgentTestSupport.weave("com.example.Report");
        retransformed.getMethod("build", Runnable.class).invoke(retransformed.getConstructor().newInstance(), probe(seen));
        retransformed.getMethod("monthly", Runnable.class).invoke(retransformed.getConstructor().newInstance(), probe(seen));
        assertEquals(List.of("untraced", "com/example/Report.build " + Component.get("Reports"), "com/example/Report.monthly " + Component.get("Reports")), seen);
    }

    @Test
    void sampledStacksGetTheirApplicationEntryInstrumented() throws Exception {
        // Frames run from innermost to outermost: Thread.getStackTrace, Report.query,
        // Report.nightly, Thread.run; nightly is the outermost application frame.
        StackTraceElement[] stack = {new StackTraceElement("java.lang.Thread", "getStackTrace", null, 1),
                new StackTraceElement("com.example.Report", "query", null, 9), new StackTraceElement("com.example.Report", "nightly", null, 5),
                new StackTraceElement("java.lang.Thread", "run", null, 1)};
        for (int i = 0; i < 20; i++) {
            StackTraceStore.addToStackTracesList(stack);
        }
        // Polls up to 100 times at 50 ms, about 5 s, until the analyser reports it can accept
        // stacks again.
        for (int i = 0; i < 100 && !StackTraceAnalyser.canAcceptStackTraces(); i++) {
            Thread.sleep(50);
        }
        // Turns methods collected from the stacks into definitions, so the next weave of Report
        // instruments nightly.
        InterceptorDefinitionFactory.getInstance().processOnDemandMethodsForInstrumentation();
        Class<?> report = AgentTestSupport.weave("com.example.Report");
        List<String> seen = new ArrayList<>();
        report.getMethod("nightly", Runnable.class).invoke(report.getConstructor().newInstance(), probe(seen));
        // nightly must be the root, with the APP_CODE component.
        assertEquals(List.of("com/example/Report.nightly " + Component.APP_CODE), seen);
    }

    @Test
    void invalidClassPatternInConfIsSkippedWithWarning() throws Exception {
        // The conf read at start holds the bad pattern com.example.[Broken; the agent logs it and
        // still adds the Shop interceptor.
        String log = Files.readString(new File(home, "logs/apminsight-javaagent.log").toPath());
        assertTrue(log.contains("Invalid class name: com.example.[Broken"), log);
        assertTrue(log.contains("Adding custom interceptor: com.example.Shop"), log);
    }
}

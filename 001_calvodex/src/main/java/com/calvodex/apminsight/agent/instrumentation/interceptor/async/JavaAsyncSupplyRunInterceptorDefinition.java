package com.calvodex.apminsight.agent.instrumentation.interceptor.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ReactiveHttpRequest;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Joins CompletableFuture.supplyAsync and runAsync work to the transaction that started it. The
 * call opens an async caller, kept in AsyncTracerService under the task (the Supplier or
 * Runnable) until the call returns, then under the future it returns (the same task may be given
 * again); the pool thread running the task (CompletableFuture$AsyncSupply/AsyncRun.run) finds it
 * again through the future or task field and runs the work under a callee root linked to it.
 */
public class JavaAsyncSupplyRunInterceptorDefinition extends TracingInterceptorDefinition {

    private static final String COMPLETABLE_FUTURE = "java/util/concurrent/CompletableFuture";

    public JavaAsyncSupplyRunInterceptorDefinition() {
        super(JavaAsyncSupplyRunInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher(COMPLETABLE_FUTURE),
                        new ClassMatcher("java/util/concurrent/CompletableFuture$AsyncSupply"),
                        new ClassMatcher("java/util/concurrent/CompletableFuture$AsyncRun")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("supplyAsync", (String) null),
                        new MethodMatcher("runAsync", (String) null),
                        new MethodMatcher("run", "()V")));
        openToAgent();
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (className.equals(COMPLETABLE_FUTURE)) {
            if (!seqSpace.isActiveTransaction()) {
                return null;
            }
            final AsyncTracerService asyncTracerService = AsyncTracerService.getInstance();
            final int taskKey = System.identityHashCode(args[0]);
            CallerAsyncRootTracker caller = new CallerAsyncRootTracker(new BasicPointcutProperties(className, methodName), null, args) {
                @Override
                public void quit(int opCode, Object returnObj) {
                    super.quit(opCode, returnObj);
                    if (opCode != Opcodes.ATHROW && !isTxnCompleted()) {
                        setCallbackObj(returnObj);
                        if (asyncTracerService.getTracker(taskKey) == this) {
                            asyncTracerService.evictTracker(taskKey);
                        }
                    }
                }
            };
            asyncTracerService.addToWaitList(taskKey, caller);
            return caller;
        }
        final CompletableFuture<?> future = (CompletableFuture<?>) getField(thisObj, "dep");
        Object task = getField(thisObj, "fn");
        // The work may start before the call returns, while its caller still waits under the task.
        CallerAsyncRootTracker found = future == null ? null : AsyncTracerService.getInstance().evictTracker(future.hashCode());
        final CallerAsyncRootTracker caller = found != null || task == null ? found : AsyncTracerService.getInstance().evictTracker(System.identityHashCode(task));
        if (caller == null) {
            return null;
        }
        if (seqSpace.isActiveTransaction()) {
            // Run in the caller's own transaction (an executor running tasks in place).
            caller.markCompleted(null);
            return null;
        }
        return new CalleeAsyncRootTracker(new BasicPointcutProperties(className, methodName), thisObj, args, caller) {
            @Override
            protected void quit() {
                // Left there when the work started before the call returned.
                AsyncTracerService.getInstance().evictTracker(future.hashCode());
                try {
                    future.getNow(null);
                } catch (Throwable th) {
                    // The work threw: AsyncSupply/AsyncRun completed the future with it, wrapped.
                    caller.markFailed(th.getCause() != null ? th.getCause() : th);
                }
                super.quit();
            }
        };
    }

    /**
     * A field of AsyncSupply/AsyncRun, the future ("dep") or the task ("fn"), null once the task has run.
     */
    private static Object getField(Object asyncTask, String name) {
        try {
            return ReactiveHttpRequest.field(asyncTask, name);
        } catch (Throwable th) {
            JavaAgent.logger.debug("[JavaAsyncSupplyRun] Unable to read the {} of {}: {}", name, asyncTask.getClass().getName(), th.toString());
            return null;
        }
    }

    /**
     * From Java 9 the task field can be read only once java.base opens java.util.concurrent to
     * the agent (redefineModule through reflection, as this compiles for Java 8).
     */
    private static void openToAgent() {
        try {
            Method getModule = Class.class.getMethod("getModule");
            Object agentModule = getModule.invoke(JavaAsyncSupplyRunInterceptorDefinition.class);
            Map<String, Set<?>> opens = Collections.<String, Set<?>>singletonMap("java.util.concurrent", Collections.singleton(agentModule));
            Method redefineModule = Instrumentation.class.getMethod("redefineModule", Class.forName("java.lang.Module"), Set.class, Map.class, Map.class, Set.class, Map.class);
            redefineModule.invoke(JavaAgent.getInstance().getInstrumentation(), getModule.invoke(CompletableFuture.class), Collections.emptySet(), Collections.emptyMap(), opens, Collections.emptySet(), Collections.emptyMap());
        } catch (NoSuchMethodException e) {
            // Java 8: no modules.
        } catch (Throwable th) {
            JavaAgent.logger.warn("[JavaAsyncSupplyRun] Unable to open java.util.concurrent to the agent: {}", th.toString());
        }
    }
}

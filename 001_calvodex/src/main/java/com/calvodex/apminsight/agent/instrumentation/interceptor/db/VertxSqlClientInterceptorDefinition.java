/*
 * Times asynchronous Vert.x SQL client queries. An execute call on the query executor opens a
 * tracker tied to the query's context object. A later tryComplete or tryFail on the result builder
 * reaches that same context and closes the tracker. The two halves meet only through
 * AsyncTracerService, keyed by the context's hashCode, so both sides must reach the same context
 * object.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.VertxSqlClientTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VertxSqlClientInterceptorDefinition extends DBInterceptorDefinition {
    /**
     * Matches either class, any descriptor of the three execute methods, and only the Boolean and
     * Throwable overloads of tryComplete and tryFail.
     */
    public VertxSqlClientInterceptorDefinition(){
        super(VertxSqlClientInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("io/vertx/sqlclient/impl/QueryExecutor"),
                        new ClassMatcher("io/vertx/sqlclient/impl/QueryResultBuilder")),
                null,
                new ManyMethodMatcher(new MethodMatcher("executeSimpleQuery", "/.*/"),
                        new MethodMatcher("executeExtendedQuery", "/.*/"),
                        new MethodMatcher("executeBatchQuery", "/.*/"),
                        new MethodMatcher("tryComplete", "(Ljava/lang/Boolean;)Z"),
                        new MethodMatcher("tryFail", "(Ljava/lang/Throwable;)Z")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        Object contextObject = null;
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // With SQL capture off, every matched call returns null at once, completion calls
        // included.
        if(!seqSpace.getConfig().captureSql){
            return null;
        }

        if(methodName.startsWith("execute")) {
            if(seqSpace.isActiveTransaction()) {
                // The context is taken from the last argument of the execute call, e.g. args[2]
                // for a three-argument call.
                contextObject = getContextObject(methodName, args[args.length-1]);
                return new VertxSqlClientTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(className, methodName, Component.VERTX_SQL), thisObj, args, contextObject, false);
            }
            else {
                // Outside an active transaction no tracker is made; the call only goes to the
                // stack-trace store.
                feedToStackTraceStore();
            }
        } else {
            contextObject = getContextObject(methodName, thisObj);
            // The tracker is fetched by the context's hashCode; null means no tracker was pending
            // for that context, or the context could not be read.
            VertxSqlClientTracker vSqlTracker = contextObject == null ? null : (VertxSqlClientTracker) AsyncTracerService.getInstance().evictTracker(contextObject.hashCode());
            if(vSqlTracker != null) {
                // tryFail's only argument is the Throwable, and tryComplete's is the Boolean that
                // becomes the completion value.
                if(methodName.equals("tryFail")) {
                    vSqlTracker.markFailed((Throwable)args[0]);
                } else {
                    vSqlTracker.markCompleted(args[0]);
                }
            }
        }
        return null;
    }

    public Object getContextObject(String interceptedMethodName, Object parentObj){
        Object contextObject = null;

        try{
            // A result builder holds the query's handler in a field named handler, so context() is
            // called on that handler rather than on the builder; getDeclaredField searches only
            // the runtime class itself.
            if(interceptedMethodName.equals("tryFail") || interceptedMethodName.equals("tryComplete")) {
                Field f = parentObj.getClass().getDeclaredField("handler");
                f.setAccessible(true);
                parentObj = f.get(parentObj);
            }
            // getMethod finds public methods, inherited ones included; setAccessible keeps the
            // call from being refused when the declaring class is not public.
            Method method = parentObj.getClass().getMethod("context");
            method.setAccessible(true);
            contextObject = method.invoke(parentObj);
        } catch (Throwable th) {
            // Any reflective failure is logged, and null is returned in place of the context.
            JavaAgent.logger.warn("[VertxSqlClientInterceptorDefinition] Exception while getting contextObject : "+th.getMessage());
        }
        return contextObject;
    }
}

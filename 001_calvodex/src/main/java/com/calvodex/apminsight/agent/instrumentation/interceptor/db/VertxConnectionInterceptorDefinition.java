/*
 * Attaches database details to Vert.x SQL client calls on PostgreSQL socket connections. When
 * doSchedule runs on PgSocketConnection, getTracker takes the context of its second argument and
 * looks up the async root tracker registered for that context's hash code. It then sets that
 * tracker's component and, if host capture is enabled, its server address. It never creates a
 * tracker itself: it always returns null and only enriches one that AsyncTracerService already
 * holds.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.VertxSqlClientTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VertxConnectionInterceptorDefinition extends TracingInterceptorDefinition {

    public VertxConnectionInterceptorDefinition() {
        super(
                VertxConnectionInterceptorDefinition.class.getName(),
            new ClassMatcher("io/vertx/pgclient/impl/PgSocketConnection"), // class name(or) class type matcher
            null,
            new MethodMatcher("doSchedule", "/.*/")
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thiz, Object[] args) {
        Object contextObject = null;
        try{
            // The second argument must expose a public no-argument context() method. Any failure
            // here is logged and leaves contextObject null, which skips the rest.
            Object o = args[1];
            Method method = o.getClass().getMethod("context");
            method.setAccessible(true);
            contextObject = method.invoke(o);
        }
        catch(Throwable th){
            JavaAgent.logger.warn("Exception while context object from VertxConnection  :" + th.getMessage());
        }

        if(contextObject != null){
            // The context's hashCode is the key under which the async tracer holds the caller's
            // tracker; no tracker means no enrichment.
            final CallerAsyncRootTracker t = AsyncTracerService.getInstance().getTracker(contextObject.hashCode());
            if(t != null){
                VertxSqlClientTracker vSqlClientTracker = (VertxSqlClientTracker)t;
                vSqlClientTracker.updatePointCutProps(getDatabaseComponent(className));

                // The address is found in one of two ways. The first is a connectOptions field on
                // the connection's own class, read through getHost and getPort and joined as
                // host:port. If that field is absent, the address comes from the channel context
                // string reached through the superclass's socket field.
                if(JavaAgent.getInstance().getAgentConfig().canCaptureHostDetailsForExtCalls()){
                    Field f;
                    try {
                        f = thiz.getClass().getDeclaredField("connectOptions");
                        f.setAccessible(true);
                        Object connectOptions = f.get(thiz);
                        Method method = connectOptions.getClass().getMethod("getHost");
                        String address = (String) method.invoke(connectOptions);
                        method = connectOptions.getClass().getMethod("getPort");
                        address = address + ":" + method.invoke(connectOptions);
                        vSqlClientTracker.setServerAddress(address);
                    } catch (NoSuchFieldException nsfe) {
                        try {
                            f = thiz.getClass().getSuperclass().getDeclaredField("socket");
                            f.setAccessible(true);
                            Object socket = f.get(thiz);
                            f = socket.getClass().getSuperclass().getDeclaredField("chctx");
                            f.setAccessible(true);
                            // remote address sits between the last "R:" and the last ']' of the channel context string
                            String chctx = f.get(socket).toString();
                            // For a context string ending in "R:h/x:5432]" this cut gives
                            // "h/x:5432", and the next line keeps only the text after the last
                            // '/', giving "x:5432".
                            String address = chctx.substring(chctx.lastIndexOf("R:")+2, chctx.lastIndexOf(']'));
                            address = address.substring(address.lastIndexOf('/')+1);
                            vSqlClientTracker.setServerAddress(address);
                        } catch (Exception e) {
                            JavaAgent.logger.warn("Exception while setting serverAddress from VertxConnection's socket  :" + e.getMessage());
                        }
                    } catch (Throwable th){
                        // Any other failure in the connectOptions path, including a missing
                        // getHost or getPort method, is logged and no address is set.
                        JavaAgent.logger.warn("Exception while setting address from " + className + ":" + th.getMessage());
                    }
                }
            }
        }
        return null;
    }

    /**
     * A class name containing "pgclient" maps to PGSQL and any other name to the generic Vert.x
     * SQL component. The single class matched above contains "pgclient" in either slash or dot
     * form, so it yields PGSQL.
     */
    public Component getDatabaseComponent(String interceptedClassName){
        if(interceptedClassName.contains("pgclient")){
            return Component.PGSQL;
        }else{
            return Component.VERTX_SQL;
        }
    }
}

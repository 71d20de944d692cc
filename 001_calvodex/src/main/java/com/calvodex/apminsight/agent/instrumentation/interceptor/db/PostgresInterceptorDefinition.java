package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;

/**
 * PostgreSQL's COPY, which runs SQL outside the JDBC statements: the copyIn and copyOut calls that
 * transfer a whole stream are tracked as PGSQL calls with their COPY statement. The calls that
 * only open a copy (copyIn(String), copyOut(String)) are left out, since they would stand in for
 * the whole transfer when the nested calls are collapsed.
 */
public class PostgresInterceptorDefinition extends DBInterceptorDefinition {

    public PostgresInterceptorDefinition() {
        super(PostgresInterceptorDefinition.class.getName(),
                new ClassMatcher("org/postgresql/copy/CopyManager"),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("copyIn", "/\\(Ljava/lang/String;L.+\\)J/"),
                        new MethodMatcher("copyOut", "/\\(Ljava/lang/String;L.+\\)J/")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (!seqSpace.isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        if (seqSpace.getConfig().captureSql) {
            // The connection's query executor knows the server as host:port.
            Object hostSpec = DatabaseTracker.canCaptureHost() ? DatabaseTracker.invoke(DatabaseTracker.invoke(DatabaseTracker.field(thisObj, "connection"), "getQueryExecutor"), "getHostSpec") : null;
            return new DatabaseTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(className, methodName, getComponent(className)),
                    (String) args[0], hostSpec != null ? hostSpec.toString() : null);
        }
        return null;
    }
}

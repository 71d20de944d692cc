/*
 * Traces synchronous execute calls on the Session interface of either DataStax driver generation.
 * A tracker is returned only when SQL capture is enabled and a transaction is active. Outside a
 * transaction the call is only fed to the stack trace store, and with capture off nothing happens.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.cassandra;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.cassandra.CassandraDatastax4xTracker;
import com.calvodex.apminsight.agent.trackers.cassandra.CassandraTracker;

public class CassandraInterceptorDefinition extends DBInterceptorDefinition {
    public CassandraInterceptorDefinition() {
        // Two interface matchers are used because the 3.x and 4.x drivers declare Session in
        // different packages with different Statement and ResultSet types.
        super(CassandraInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("com/datastax/driver/core/Session"),
                        new InterfaceTypeMatcher("com/datastax/oss/driver/api/core/session/Session")

                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;"),
                        new MethodMatcher("execute","(Lcom/datastax/oss/driver/api/core/cql/Statement;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thizObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
            if (seqSpace.isActiveTransaction()) {
                DBPointcutProperties pointcutProperties = new DBPointcutProperties(className, methodName, Component.CASSANDRA);
                // The driver generation is chosen from the intercepted class's name: one under
                // com/datastax/oss gets the 4.x tracker, and one under com/datastax/driver/core
                // falls through to CassandraTracker.
                if (className.contains("oss")) {
                    return new CassandraDatastax4xTracker(pointcutProperties, thizObj, args);
                }
                return new CassandraTracker(pointcutProperties, thizObj, args);
            }
            // Without an active transaction no tracker is created, but the call site is still fed
            // to the stack trace store.
            feedToStackTraceStore();
            return null;
        }
        // Capture is disabled or no configuration is set, so the call is neither traced nor
        // recorded.
        return null;
    }
}

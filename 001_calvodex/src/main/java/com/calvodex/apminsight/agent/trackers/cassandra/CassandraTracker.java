/*
 * Records a synchronous Cassandra execute: the constructor gathers the queries and keyspace by
 * reflection, and quit sets the coordinator's address from the returned result before the parent's
 * quit runs. The protected lookups are the points a driver-specific subclass overrides.
 */
package com.calvodex.apminsight.agent.trackers.cassandra;

import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.org.objectweb.asm.Opcodes;

/**
 * A synchronous Session.execute of the 3.x driver: the statement's CQL (each statement's for a
 * batch), the session's keyspace, and the coordinator host the result set reports.
 */
public class CassandraTracker extends DatabaseTracker {

    public CassandraTracker(DBPointcutProperties pointcutProperties, Object session, Object[] args) {
        super(pointcutProperties, session, args);
        // The statement is the first argument; with none, addQueries gets null and adds nothing.
        addQueries(args != null && args.length > 0 ? args[0] : null);
        databaseName = getKeyspace(session);
    }

    private void addQueries(Object statement) {
        // Recursion flattens nested batches, each inner statement adding its own query.
        Object statements = getBatchStatements(statement);
        if (statements instanceof Iterable) {
            for (Object inner : (Iterable<?>) statements) {
                addQueries(inner);
            }
        } else if (statement != null) {
            addQuery(getQuery(statement));
        }
    }

    @Override
    public void quit(int opCode, Object returnObj) {
        // ATHROW marks an exit by exception, when there is no result to ask for its execution
        // info.
        if (opCode != Opcodes.ATHROW && returnObj != null && canCaptureHost()) {
            address = toAddress(getCoordinatorAddress(invoke(returnObj, "getExecutionInfo")));
        }
        super.quit(opCode, returnObj);
    }

    protected Object getBatchStatements(Object statement) {
        // Only the exact simple name matches here, unlike the 4.x subclass.
        return statement != null && statement.getClass().getSimpleName().equals("BatchStatement") ? invoke(statement, "getStatements") : null;
    }

    protected String getQuery(Object statement) {
        // A bound statement gives its prepared statement's query string; any other statement gives
        // its own.
        Object prepared = invoke(statement, "preparedStatement");
        return (String) invoke(prepared != null ? prepared : statement, "getQueryString");
    }

    protected String getKeyspace(Object session) {
        return (String) invoke(session, "getLoggedKeyspace");
    }

    protected Object getCoordinatorAddress(Object executionInfo) {
        return invoke(invoke(executionInfo, "getQueriedHost"), "getSocketAddress");
    }
}

/*
 * Supplies the 4.x driver's names to CassandraTracker's reflective lookups; its constructor and
 * quit call these overrides.
 */
package com.calvodex.apminsight.agent.trackers.cassandra;

import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;

import java.util.Optional;

/**
 * A synchronous execute of the 4.x driver, whose statements, keyspace and coordinator are named
 * differently.
 */
public class CassandraDatastax4xTracker extends CassandraTracker {

    public CassandraDatastax4xTracker(DBPointcutProperties pointcutProperties, Object session, Object[] args) {
        super(pointcutProperties, session, args);
    }

    @Override
    protected Object getBatchStatements(Object statement) {
        // Returns the batch itself, matched by a simple name containing BatchStatement; addQueries
        // walks it only if it is Iterable, and a non-batch gives null so its own query is read.
        return statement != null && statement.getClass().getSimpleName().contains("BatchStatement") ? statement : null;
    }

    @Override
    protected String getQuery(Object statement) {
        Object prepared = invoke(statement, "getPreparedStatement");
        return (String) invoke(prepared != null ? prepared : statement, "getQuery");
    }

    @Override
    protected String getKeyspace(Object session) {
        Object keyspace = invoke(session, "getKeyspace");
        // The keyspace comes as an Optional identifier; asInternal gives its name, and an absent
        // or non-Optional result yields null.
        return keyspace instanceof Optional && ((Optional<?>) keyspace).isPresent() ? (String) invoke(((Optional<?>) keyspace).get(), "asInternal") : null;
    }

    @Override
    protected Object getCoordinatorAddress(Object executionInfo) {
        // Any null step in this chain makes invoke return null, leaving the address null.
        return invoke(invoke(invoke(executionInfo, "getCoordinator"), "getEndPoint"), "resolve");
    }
}

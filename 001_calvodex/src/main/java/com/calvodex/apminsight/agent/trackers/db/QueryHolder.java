package com.calvodex.apminsight.agent.trackers.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The queries of the transaction's statements, by statement object: the SQL each prepared statement
 * was prepared with, and the queries added to each statement's batch until it is executed.
 */
public class QueryHolder {

    private final Map<Object, String> preparedQueries = new IdentityHashMap<Object, String>();

    private final Map<Object, List<String>> batchQueries = new IdentityHashMap<Object, List<String>>();

    public void addBatchQuery(Object statement, String query) {
        List<String> queries = batchQueries.get(statement);
        if (queries == null) {
            queries = new ArrayList<String>();
            batchQueries.put(statement, queries);
        }
        queries.add(query);
    }

    public List<String> getBatchQueries(Object statement) {
        List<String> queries = batchQueries.get(statement);
        return queries != null ? queries : Collections.<String>emptyList();
    }

    /**
     * Forgets the statement's batch once executed, as executing clears it.
     */
    public void clearBatch(Object statement) {
        batchQueries.remove(statement);
    }

    public void setPreparedQuery(Object statement, String query) {
        preparedQueries.put(statement, query);
    }

    public String getPreparedQuery(Object statement) {
        return preparedQueries.get(statement);
    }

    /**
     * Forgets a closed statement.
     */
    public void remove(Object statement) {
        preparedQueries.remove(statement);
        batchQueries.remove(statement);
    }
}

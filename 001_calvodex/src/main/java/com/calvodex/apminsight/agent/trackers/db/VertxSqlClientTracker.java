/*
 * Tracks a Vert.x SQL client query as an async root tracker. The constructor takes the query from
 * the call's arguments and registers the context object as the callback. updatePointCutProps and
 * setServerAddress later fill in the component and address, and getEntryMetric hands the query
 * list and address to DatabaseTracker.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Vert.x SQL client query, from its execute call until the query's context completes it. Its
 * query is the SQL argument or, for a prepared query, the prepared statement's SQL; the connection
 * sets the database component and address once it schedules the query.
 */
public class VertxSqlClientTracker extends CallerAsyncRootTracker implements IExternalTracker {

    private final List<String> queries = new ArrayList<String>(1);

    private final boolean isLeaf;

    private String address;

    public VertxSqlClientTracker(DBPointcutProperties pointcutProperties, Object thiz, Object[] args, Object contextObj, boolean isLeaf) {
        super(pointcutProperties, thiz, args);
        this.isLeaf = isLeaf;
        String query = null;
        for (int i = 0; args != null && i < args.length; i++) {
            // A String argument is kept only until an argument whose class name contains
            // PreparedStatement appears. That argument's sql() replaces it and ends the scan, so
            // ("SELECT 1", stmt) reports stmt's SQL.
            if (args[i] instanceof String && query == null) {
                query = (String) args[i];
            } else if (args[i] != null && args[i].getClass().getName().contains("PreparedStatement")) {
                query = (String) DatabaseTracker.invoke(args[i], "sql");
                break;
            }
        }
        query = DatabaseTracker.toTracedQuery(query);
        // A null query leaves the list empty, so the entry metric carries no query.
        if (query != null) {
            queries.add(query);
        }
        setCallbackObj(contextObj);
    }

    public void updatePointCutProps(Component component) {
        // Swaps in the pooled DB properties of the same intercepted class and method, keyed by the
        // new component.
        pointcutProperties = PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(pointcutProperties.getInterceptedClassName(), pointcutProperties.getInterceptedMethodName(), component);
    }

    public void setServerAddress(String address) {
        this.address = address;
    }

    public String getServerAddress() {
        return address;
    }

    @Override
    public boolean isLeafTracker() {
        return isLeaf;
    }


    @Override
    public Map<String, Object> getEntryMetric() {
        return DatabaseTracker.putEntryDetails(super.getEntryMetric(), queries, address);
    }
}

package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.StatementInterceptorDefinition;
import com.calvodex.apminsight.agent.parser.StatementParser;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;

/**
 * One execution of a JDBC statement. Its query is the SQL argument, the batch gathered by addBatch
 * for executeBatch, or for a prepared statement the SQL it was prepared with.
 */
public class StatementTracker extends DatabaseTracker {

    /**
     * The statement whose batch this executes; a driver's executeBatch may call its super class's,
     * so the batch is forgotten only when a call ends.
     */
    private Object batchStatement;

    public StatementTracker(DBPointcutProperties pointcutProperties, Object statement, Object[] args, boolean isPrepared) {
        super(pointcutProperties, statement, args);
        QueryHolder queryHolder = SequenceSpace.SEQUENCE_BOOK.get().getQueryHolder();
        if (StatementInterceptorDefinition.STMT_EXECUTEBATCH.equals(pointcutProperties.getInterceptedMethodName())) {
            batchStatement = statement;
            for (String query : queryHolder.getBatchQueries(statement)) {
                addQuery(query);
            }
        } else if (args != null && args.length > 0 && args[0] instanceof String) {
            addQuery((String) args[0]);
        } else if (isPrepared) {
            String query = queryHolder.getPreparedQuery(statement);
            addQuery(query != null ? query : getQueryFromStatement(statement));
        }
        databaseName = StatementParser.getDatabaseName(statement);
        if (canCaptureHost()) {
            address = StatementParser.getAddress(statement);
        }
    }

    @Override
    protected void quit() {
        super.quit();
        if (batchStatement != null) {
            SequenceSpace.SEQUENCE_BOOK.get().getQueryHolder().clearBatch(batchStatement);
        }
    }

    /**
     * For a statement prepared before the transaction began: MySQL statements print their query
     * after ": ", PgPreparedStatement prints its query alone.
     */
    private static String getQueryFromStatement(Object statement) {
        String text = String.valueOf(statement);
        int colonIndex = text.indexOf(": ");
        if (statement.getClass().getSimpleName().equals("PgPreparedStatement")) {
            return text;
        }
        return statement.getClass().getName().contains("mysql") && colonIndex > 0 ? text.substring(colonIndex + 2) : null;
    }
}

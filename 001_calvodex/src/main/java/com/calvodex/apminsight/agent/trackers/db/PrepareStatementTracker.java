package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.parser.StatementParser;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.org.objectweb.asm.Opcodes;

/**
 * The preparation of a statement from its SQL. The statement it returns is remembered with that
 * SQL, so that its executions later in the transaction show the query.
 */
public class PrepareStatementTracker extends DatabaseTracker {

    private final String sql;

    public PrepareStatementTracker(DBPointcutProperties pointcutProperties, String sql) {
        super(pointcutProperties, sql, (String) null);
        this.sql = sql;
    }

    @Override
    public void quit(int opCode, Object returnObj) {
        if (opCode != Opcodes.ATHROW && returnObj != null) {
            SequenceSpace.SEQUENCE_BOOK.get().getQueryHolder().setPreparedQuery(returnObj, sql);
            databaseName = StatementParser.getDatabaseName(returnObj);
            if (canCaptureHost()) {
                address = StatementParser.getAddress(returnObj);
            }
        }
        super.quit(opCode, returnObj);
    }
}

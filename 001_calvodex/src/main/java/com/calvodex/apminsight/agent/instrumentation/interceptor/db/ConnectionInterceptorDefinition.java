/*
 * Builds the interception rule for JDBC connections. The constructor selects java.sql.Connection
 * implementations and a set of vendor driver connection classes. Within those classes it matches
 * the prepareStatement, prepareCall and Oracle allocate methods, each listed by JVM descriptor.
 * When one of these methods runs, getTracker reads the SQL text from the call's arguments. It
 * returns a PrepareStatementTracker only if SQL capture is on in the current sequence config and a
 * transaction is active. Component detection and stack-trace feeding come from
 * DBInterceptorDefinition, which this class extends.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.PrepareStatementTracker;

public class ConnectionInterceptorDefinition extends DBInterceptorDefinition {
    /**
     * JVM descriptors of the prepareStatement overloads to intercept, all taking the SQL string
     * first; an overload whose descriptor is not listed here is not matched.
     */
    private static final String[] PREPARESTATEMENT_METHOD_DESC =
            {
                    "(Ljava/lang/String;)Ljava/sql/PreparedStatement;", "(Ljava/lang/String;Z)Ljava/sql/PreparedStatement;",
                    "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;", "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;",
                    "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;", "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;",
                    "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;"
            };

    public ConnectionInterceptorDefinition() {
        // No exclude matcher is passed, so only the include list below narrows the methods.
        // Oracle's allocatePreparedStatement and allocateCallableStatement are matched on their
        // own descriptors because they take a PhysicalConnection before the SQL, which getTracker
        // accounts for.
        super(
                ConnectionInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        // MySQL
                        new InterfaceTypeMatcher("java/sql/Connection"),
                        new ClassMatcher("com/mysql/jdbc/ConnectionImpl"),
                        new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2Connection"),
                        //Oracle
                        new ClassMatcher("oracle/jdbc/driver/OracleConnection"),
                        new ClassMatcher("com/ibm/ws/rsadapter/jdbc/WSJdbcConnection"),
                        new ClassMatcher("oracle/jdbc/driver/T4CDriverExtension"),
                        //Weblogic
                        new ClassMatcher("weblogic/jdbc/wrapper/Connection"),
                        new ClassTypeMatcher("weblogic/jdbc/wrapper/Connection"),
                        //PostgreSQL
                        new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Connection"),
                        new ClassMatcher("org/postgresql/jdbc3/AbstractJdbc3Connection"),
                        new ClassMatcher("org/postgresql/jdbc/PgConnection"),
                        new ClassMatcher("com/yugabyte/jdbc/PgConnection"),
                        //Sybase
                        new ClassMatcher("com/sybase/jdbc2/jdbc/SybConnection"),
                        new ClassMatcher("com/sybase/jdbc3/jdbc/SybConnection"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybConnection"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybConnectionProxy"),
                        //AS400
                        new ClassMatcher("com/ibm/as400/access/AS400JDBCConnection"),
                        new ClassMatcher("com/ibm/as400/access/JDConnectionProxy"),
                        // Informix
                        new ClassMatcher("com/informix/jdbc/IfxSqliConnect"),
                        // MSSQL
                        new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerConnection")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("prepareStatement", PREPARESTATEMENT_METHOD_DESC),
                        new MethodMatcher("allocatePreparedStatement", new String[]{
                                "(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;II)Loracle/jdbc/driver/OraclePreparedStatement;",
                                "(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;Ljava/util/Properties;)Loracle/jdbc/driver/OraclePreparedStatement;"}),
                        new MethodMatcher("allocateCallableStatement", new String[]{
                                "(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;II)Loracle/jdbc/driver/OracleCallableStatement;",
                                "(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;Ljava/util/Properties;)Loracle/jdbc/driver/OracleCallableStatement;"}),
                        new MethodMatcher("prepareCall","(Ljava/lang/String;)Ljava/sql/CallableStatement;"),
                        new MethodMatcher("prepareCall","(Ljava/lang/String;II)Ljava/sql/CallableStatement;"),
                        new MethodMatcher("prepareCall","(Ljava/lang/String;III)Ljava/sql/CallableStatement;")

                )
        );
    }

    @Override
    public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // Nothing is tracked unless the sequence config exists and enables SQL capture. With
        // capture off, the call is not fed to the stack trace store either, unlike
        // StatementInterceptorDefinition, which checks the transaction first.
        if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
            // Outside an active transaction no tracker is made, but the current stack is offered
            // to the stack trace store for background transaction discovery.
            if (!seqSpace.isActiveTransaction()) {
                feedToStackTraceStore();
                return null;
            }
            String sql = null;
            // The Oracle allocate methods carry the SQL as their second argument, after the
            // PhysicalConnection; every other matched method has it first. For
            // allocatePreparedStatement(conn, "SELECT 1", 0, 0), args[1] gives "SELECT 1".
            if("allocatePreparedStatement".equals(interceptedMethod) || "allocateCallableStatement".equals(interceptedMethod)){
                sql = args.length > 1 ? (String) args[1] : null;
            }else {
                sql = args.length > 0 ? (String) args[0] : null;
            }
            // A null SQL argument yields no tracker. The pointcut properties come from a shared
            // pool keyed by class, method and the component that getComponent derives from the
            // class name.
            if (sql != null) {
                return new PrepareStatementTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClz, interceptedMethod, getComponent(interceptedClz)), sql);
            }
        }
        // A null return means the call runs without a tracker.
        return null;
    }
}

/*
 * Defines the interception rule for plain JDBC statements and the getTracker logic that
 * PreparedStatementInterceptorDefinition also uses. The default constructor matches
 * java.sql.Statement and vendor statement classes, together with the SQL-taking execute,
 * executeUpdate, executeQuery, addBatch and executeBatch methods. The four-argument constructor
 * lets subclasses supply their own matchers. On each call, getTracker either records a batch query
 * in the sequence's query holder or returns a StatementTracker, and it does so only while a
 * transaction is active and SQL capture is on.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.StatementTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

public class StatementInterceptorDefinition extends DBInterceptorDefinition {

    /**
     * Descriptors for the execute(String ...) overloads returning boolean: with no extra argument,
     * an int, an int array or a String array.
     */
    private static final String[] EXECUTE_METHOD_DESC =
            {"(Ljava/lang/String;)Z", "(Ljava/lang/String;I)Z", "(Ljava/lang/String;[I)Z", "(Ljava/lang/String;[Ljava/lang/String;)Z"};

    /**
     * The same four argument shapes for executeUpdate, returning int.
     */
    private static final String[] EXECUTEUPADTE_METHOD_DESC =
            {"(Ljava/lang/String;)I", "(Ljava/lang/String;I)I", "(Ljava/lang/String;[I)I", "(Ljava/lang/String;[Ljava/lang/String;)I"};

    /**
     * Public constant for the executeBatch method name, used here in the include matcher.
     */
    public static final String STMT_EXECUTEBATCH = "executeBatch";

    public StatementInterceptorDefinition() {
        this(
                StatementInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("java/sql/Statement"),
                        new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcStatement"), //MySQL
                        new ClassMatcher("com/mysql/cj/jdbc/StatementImpl"),
                        new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2Statement"),
                        new InterfaceTypeMatcher("com/mysql/jdbc/Statement"),
                        new ClassMatcher("oracle/jdbc/driver/OracleStatement"), //Oracle
                        new InterfaceTypeMatcher("oracle/jdbc/internal/OracleStatement"),
                        new ClassMatcher("weblogic/jdbc/wrapper/Statement"), //Weblogic
                        new ClassTypeMatcher("weblogic/jdbc/wrapper/Statement"),
                        new ClassMatcher("org/postgresql/jdbc3/AbstractJdbc3Statement"), //Postgre
                        new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Statement"),
                        new ClassTypeMatcher("org/postgresql/jdbc/PgStatement"),
                        new ClassMatcher("com/yugabyte/jdbc/PgStatement"),
                        new ClassMatcher("com/sybase/jdbc2/jdbc/SybStatement"), //Sybase
                        new ClassMatcher("com/sybase/jdbc3/jdbc/SybStatement"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybStatement"),
                        new ClassMatcher("com/ibm/as400/access/AS400JDBCStatement"), //AS400
                        new ClassMatcher("com/ibm/as400/access/JDStatementProxy"),
                        new ClassMatcher("com/informix/jdbc/IfxStatement"), //Informix
                        new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerStatement") //MSSQL Server
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("execute", EXECUTE_METHOD_DESC),
                        new MethodMatcher("executeUpdate", EXECUTEUPADTE_METHOD_DESC),
                        new MethodMatcher("executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;"),
                        new MethodMatcher("addBatch", new String[]{"(Ljava/lang/String;)V", "()V"}),
                        new MethodMatcher(STMT_EXECUTEBATCH, "()[I")
                )
        );
    }

    /**
     * Used by subclasses such as PreparedStatementInterceptorDefinition to replace the matchers
     * while keeping getTracker.
     */
    public StatementInterceptorDefinition(String name, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        super(name, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // Checked before the config, so outside a transaction the stack is fed to the trace store
        // whatever the SQL capture setting.
        if (!seqSpace.isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
            // addBatch never returns a tracker; it only stores the query against the statement
            // object in the sequence's query holder.
            if ("addBatch".equals(interceptedMethod)) {
                // addBatch(String) carries its SQL directly. The no-argument form, used by
                // prepared statements, has to take the query from the statement object itself.
                if (args != null && args.length > 0 && args[0] instanceof String) { //handling for addBatch(String SQL)
                    seqSpace.getQueryHolder().addBatchQuery(thisObj, (String) args[0]);
                } else if (interceptedClz.contains("mysql")) {
                    // the query follows the first ": " in the statement's toString()
                    String objStr = thisObj.toString();
                    int colonIndex = objStr.indexOf(": ");
                    // Requires at least one character after the ": ". For
                    // "ClientPreparedStatement: INSERT INTO t VALUES (1)" the index is 23 and the
                    // stored query is "INSERT INTO t VALUES (1)". For "X: " the index 1 is not
                    // below 3 - 2, so nothing is stored.
                    if (colonIndex > 0 && colonIndex < objStr.length() - 2) {
                        String tempQuery = objStr.substring(colonIndex + 2);
                        if (!StringUtils.isEmptyString(tempQuery)) {
                            seqSpace.getQueryHolder().addBatchQuery(thisObj, tempQuery);
                        }
                    }
                }else if(thisObj.getClass().getSimpleName().equals("PgPreparedStatement")){
                    // The check uses the runtime class's simple name, so a PgPreparedStatement
                    // from either the postgresql or the yugabyte package takes this path and
                    // stores its whole toString text.
                    seqSpace.getQueryHolder().addBatchQuery(thisObj, thisObj.toString());
                }
                else{
                    // For other drivers, a no-argument addBatch is only logged and nothing is
                    // recorded.
                    JavaAgent.logger.warn("[StatementInterceptorDefinition] Could not extract the batch query for class: " + interceptedClz);
                }
                return null;
            }
            // Every other matched method gets a StatementTracker built from pooled pointcut
            // properties, the statement object and the call's arguments. The last flag is true
            // only when this definition is the prepared-statement subclass.
            return new StatementTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClz, interceptedMethod, getComponent(interceptedClz)),
                    thisObj, args, (this instanceof PreparedStatementInterceptorDefinition));
        }
        return null;
    }
}

/*
 * Defines the interception rule for prepared statements by reusing
 * StatementInterceptorDefinition's getTracker and changing only which classes and methods are
 * matched. The matchers pick java.sql.PreparedStatement implementations and vendor
 * prepared-statement classes. Only the no-argument execute, executeQuery, executeUpdate, addBatch
 * and executeBatch methods are matched, since a prepared statement's SQL is fixed when it is
 * prepared.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

public class PreparedStatementInterceptorDefinition extends StatementInterceptorDefinition {
    /**
     * Because this class extends StatementInterceptorDefinition, getTracker's instanceof check is
     * true here, which tells StatementTracker the statement is prepared. The matched addBatch has
     * no SQL argument, so getTracker reads the query from the statement's toString for MySQL and
     * PgPreparedStatement classes.
     */
    public PreparedStatementInterceptorDefinition() {
        // Only no-argument descriptors are listed, so the String-taking overloads of
        // java.sql.Statement stay with the plain statement definition; no exclude matcher is used.
        super(
                PreparedStatementInterceptorDefinition.class.getName().intern(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("java/sql/PreparedStatement"),
                        new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcPreparedStatement"),
                        new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2PreparedStatement"),
                        new ClassMatcher("oracle/jdbc/driver/OraclePreparedStatement"),
                        new InterfaceTypeMatcher("oracle/jdbc/internal/OraclePreparedStatement"),
                        new ClassMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
                        new ClassTypeMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
                        new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Statement"),
                        new ClassMatcher("org/postgresql/jdbc/PgPreparedStatement"),
                        new ClassMatcher("com/yugabyte/jdbc/PgPreparedStatement"),
                        new ClassMatcher("com/sybase/jdbc2/jdbc/SybPreparedStatement"),
                        new ClassMatcher("com/sybase/jdbc3/jdbc/SybPreparedStatement"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybPreparedStatement"),
                        new ClassMatcher("com/ibm/as400/access/AS400JDBCPreparedStatement"),
                        new ClassMatcher("com/ibm/as400/access/JDPreparedStatementProxy"),
                        new ClassMatcher("com/informix/jdbc/IfxPreparedStatement"),
                        new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerPreparedStatement")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("execute", "()Z"),
                        new MethodMatcher("executeQuery", "()Ljava/sql/ResultSet;"),
                        new MethodMatcher("executeUpdate", "()I"),
                        new MethodMatcher("addBatch", "()V"),
                        new MethodMatcher("executeBatch", "()[I")

                )
        );
    }
}

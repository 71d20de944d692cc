package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * The drivers' own closing of prepared statements, which also runs when a driver or pool closes a
 * statement without close() (PostgreSQL closeImpl, MySQL doClose and realClose); close() itself
 * is CloseStatementInterceptorDefinition's.
 */
public class ClosePreparedStatementInterceptorDefinition extends CloseStatementInterceptorDefinition {

    public ClosePreparedStatementInterceptorDefinition() {
        super(ClosePreparedStatementInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("java/sql/PreparedStatement"),
                new ManyMethodMatcher(
                        new MethodMatcher("closeImpl", "()V"),
                        new MethodMatcher("doClose", "([Lcom/mysql/cj/jdbc/CloseOption;)V"),
                        new MethodMatcher("realClose", "(ZZ)V")
                )
        );
    }
}

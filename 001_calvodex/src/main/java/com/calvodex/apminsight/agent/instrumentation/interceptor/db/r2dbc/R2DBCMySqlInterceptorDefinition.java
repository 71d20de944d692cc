package com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * R2DBC on MySQL: the statement's execute call with the statement's SQL. The driver runs the
 * query on its own event loop once the result is subscribed to, so the call's time is that of
 * preparing the execution.
 */
public class R2DBCMySqlInterceptorDefinition extends R2DBCH2InterceptorDefinition {

    public R2DBCMySqlInterceptorDefinition() {
        super(R2DBCMySqlInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("io/asyncer/r2dbc/mysql/api/MySqlStatement"),
                        new InterfaceTypeMatcher("dev/miku/r2dbc/mysql/MySqlStatement")
                ),
                new MethodMatcher("execute", "()Lreactor/core/publisher/Flux;")
        );
    }
}

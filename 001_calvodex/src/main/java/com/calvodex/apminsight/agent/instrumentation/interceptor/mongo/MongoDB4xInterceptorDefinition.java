/*
 * Keeps MongoDBInterceptorDefinition's tracking for the 4.x driver and changes only the matchers:
 * the executor interface in the client internal package, and execute calls whose first parameter
 * is a Read or Write operation from com/mongodb/internal/operation.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo;

import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * MongoDB's synchronous driver from 4.x on, whose operations moved to an internal package.
 */
public class MongoDB4xInterceptorDefinition extends MongoDBInterceptorDefinition {

    public MongoDB4xInterceptorDefinition() {
        super(MongoDB4xInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("com/mongodb/client/internal/OperationExecutor"),
                new MethodMatcher("execute", "/\\(Lcom/mongodb/internal/operation/(Read|Write)Operation;.*/")
        );
    }
}

package com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;

/**
 * R2DBC on H2. H2's client runs each command synchronously when the statement's result is
 * subscribed to, so its query and update calls give the command's whole time. The other R2DBC
 * definitions reuse getTracker with their drivers' matchers.
 */
public class R2DBCH2InterceptorDefinition extends DBInterceptorDefinition {

    /**
     * Fields of the drivers' statements that hold an object carrying the SQL in its own "sql" field.
     */
    private static final String[] SQL_HOLDERS = {"parsedSql", "query", "parsedQuery"};

    public R2DBCH2InterceptorDefinition() {
        this(R2DBCH2InterceptorDefinition.class.getName(),
                new ClassMatcher("io/r2dbc/h2/client/SessionClient"),
                new ManyMethodMatcher(
                        new MethodMatcher("query", "(Lorg/h2/command/CommandInterface;)Lorg/h2/result/ResultInterface;"),
                        new MethodMatcher("update", "(Lorg/h2/command/CommandInterface;Ljava/lang/Object;)Lorg/h2/result/ResultWithGeneratedKeys;")
                )
        );
    }

    protected R2DBCH2InterceptorDefinition(String name, ClassTypeMatcher classTypeMatcher, MethodMatcher includeMethodMatcher) {
        super(name, classTypeMatcher, null, includeMethodMatcher);
    }

    /**
     * The SQL is on the H2 command passed first, or on the driver's statement itself.
     */
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (!seqSpace.isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        if (seqSpace.getConfig().captureSql) {
            return new DatabaseTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(className, methodName, Component.R2DBC),
                    getSql(args != null && args.length > 0 ? args[0] : thisObj), (String) null);
        }
        return null;
    }

    private static String getSql(Object source) {
        Object sql = DatabaseTracker.field(source, "sql");
        for (int i = 0; !(sql instanceof String) && i < SQL_HOLDERS.length; i++) {
            sql = DatabaseTracker.field(DatabaseTracker.field(source, SQL_HOLDERS[i]), "sql");
        }
        return sql instanceof String ? (String) sql : null;
    }
}

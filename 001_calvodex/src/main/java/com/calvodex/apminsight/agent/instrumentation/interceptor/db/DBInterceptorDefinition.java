/*
 * Holds the pieces shared by the JDBC interceptor definitions. It keeps a table mapping class-name
 * patterns to database components, a lookup that picks the component for an intercepted class, and
 * a helper that hands the current stack to the background auto-discovery store. Subclasses supply
 * the matchers and call getComponent when building pointcut properties.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceAnalyser;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceStore;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class DBInterceptorDefinition extends TracingInterceptorDefinition {

    /**
     * Sorted longest pattern first, so a longer, more specific pattern is tried before a shorter
     * one in getComponent.
     */
    protected Map<Pattern,Component> dbComponents = new TreeMap<>(new Comparator<Pattern>() {
        @Override
        public int compare(Pattern p1, Pattern p2) {
            int val = p2.pattern().length() - p1.pattern().length();
            if(val == 0) {
                // Equal-length patterns with different text compare as unequal, so both stay in
                // the map instead of one replacing the other.
                return p1.pattern().equals(p2.pattern()) ? 0 : 1;
            }
            return val;
        }
    
    });

    public DBInterceptorDefinition(String interceptorName, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        super(interceptorName, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
        // Patterns use slash-separated class names, so "org/postgresql/jdbc/PgConnection" matches
        // "org/postgresql/.*" and maps to PGSQL. A failure here is only logged, leaving whatever
        // entries were already added.
        try {
            dbComponents.put(Pattern.compile("com/mysql/.*"), Component.MYSQL);
            dbComponents.put(Pattern.compile("com/ibm/db2/.*"), Component.IBMDB2);
            dbComponents.put(Pattern.compile("oracle/.*"), Component.ORACLE);
            dbComponents.put(Pattern.compile("org/postgresql/.*"), Component.PGSQL);
            dbComponents.put(Pattern.compile("com/sybase/.*"), Component.SYBASE);

            dbComponents.put(Pattern.compile("com/ibm/as400/.*"), Component.IBMDB2);
            dbComponents.put(Pattern.compile("com/informix/.*"), Component.INFORMIX);
            dbComponents.put(Pattern.compile("com/microsoft/.*"), Component.MSSQL);
            dbComponents.put(Pattern.compile("com/yugabyte/.*"), Component.YUGABYTE);

        }catch (Exception ee){
            JavaAgent.logger.warn("DBInterceptorDefinition - Exception while initializing dbComponents : "+ee.getMessage());
        }
    }

    /**
     * Returns the component of the first matching entry in pattern order. A class matching none,
     * such as "weblogic/jdbc/wrapper/Connection", falls back to the generic JDBC component.
     */
    public Component getComponent(String className) {
        for(Map.Entry<Pattern, Component> entry : dbComponents.entrySet()){
            if(entry.getKey().matcher(className).matches()){
                return entry.getValue();
            }
        }
        return getComponent();
    }

    public final Component getComponent() {
        return Component.JDBC;
    }
    
    public void feedToStackTraceStore(){
        // The stack is captured only when the store is initialized, background auto-discovery is
        // enabled in the agent config and the analyser still accepts traces.
        if(StackTraceStore.isStackTraceStoreInitialized && JavaAgent.getInstance().agentConfig.isBgSequenceAutoDiscoveryEnabled() && StackTraceAnalyser.canAcceptStackTraces()){
            StackTraceElement[] currentStackTrace = Thread.currentThread().getStackTrace();
            StackTraceStore.addToStackTracesList(currentStackTrace);
        }
    }
}

/*
 * Builds and holds the registry of interceptor definitions that the agent looks up by pointcut
 * name. A single lazily created instance first loads the built-in definitions by reflection into
 * two maps, one for regular definitions and one for annotation-based ones. It then adds custom
 * definitions parsed from instrumentation.conf. At runtime more definitions arrive from a server
 * configuration map, from sanitizeInterceptorDefinitions, or from the on-demand registry drained
 * by processOnDemandMethodsForInstrumentation; these paths check InterceptorDefinitionIndex to
 * skip methods already covered, put new definitions in the regular map and ask the retransform
 * engine to revisit the affected classes.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.CollectionMapInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinitionIndex;
import com.calvodex.apminsight.agent.instrumentation.interceptor.MethodInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.api.ApmRootTrackerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.api.ApmTrackerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.appservers.VertxServerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.appservers.WebSeqResponseCodeInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.async.CompletableFutureInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.async.JavaAsyncSupplyRunInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.cache.MemcachedInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.cache.RedisInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.cassandra.CassandraAsyncInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.cassandra.CassandraInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.custom.CustomInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.ClosePreparedStatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.CloseStatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.ConnectionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.PostgresInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.PreparedStatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.StatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.VertxConnectionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.VertxSqlClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc.R2DBCH2InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc.R2DBCMsSqlInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc.R2DBCMySqlInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc.R2DBCPostgresInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.ejb.EjbInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.ejb3.Ejb3AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch.ElasticSearchRestClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch.ElasticSearchRestHighLevelClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch.ElasticSearchTransportClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcChannelInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcClientCallInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcServerCallInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcServerCallListenerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcServerListenerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.hibernate.HibernateSessionImplInterceptor;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.ApacheHttpClient5xInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.ApacheHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.InternalSunHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.JavaHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.JavaHttpURLConnectionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.JettyHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.OkHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.ApacheHttpClient5xAsyncInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.ApacheHttpClientAsyncInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.AsyncHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.SpringReactiveExchangeFunctionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.SpringReactiveWebClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.vertx.VertxHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.internal.ZohoRunnableJobInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.jasper.JasperInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.jaxrs.JaxRSInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.jaxws.JaxWSInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.jersey.Jersey2InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks.JavaUtilLoggingInterceptorDefiniton;
import com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks.Log4J2InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks.Log4jInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.messaging.ActiveMQInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.messaging.KafkaInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.messaging.RabbitMQInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.micronaut.MicronautControllerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.micronaut.MicronautNettyInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.MongoDB4xInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.MongoDBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.reactive.MongoReactiveExecutionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.reactive.MongoReactiveOperationsInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.play2.BaseScalaTemplateInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.play2.ControllerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.play2.ResultsInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.quarkus.QuarkusVertxInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.quartz.QuartzJobInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.reactor.BlockingReactorPublisherInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.reactor.netty.NettyServerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.resteasy.ResteasyReactiveServerHandlerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.restlet.RestletResourceInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.FilterInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.JSPInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.ServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringAsyncInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringBatchInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringControllerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringKafkaInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringServerHttpAdapterInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway.ReactorHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway.SpringGatewayInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.scheduling.SpringTaskSchedulerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.struts.ActionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.struts.ActionServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.synapse.SynapseMediatorInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.synapse.SynapsePassThruRequestInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.webmethods.WebMethodsInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds every interceptor definition the agent can apply, keyed by pointcut name. It is reached
 * only through getInstance, because the constructor is private.
 */
public final class InterceptorDefinitionFactory {
    /**
     * Stays null until the first getInstance call builds the factory; every later call returns
     * this same object.
     */
    private static InterceptorDefinitionFactory intercepDefFactory = null;

    /**
     * Built-in definitions, each created through its no-argument constructor when the factory is
     * built and stored in interceptorDefMap under its fully qualified class name. The order here
     * only decides load and log order, since the target map is a HashMap.
     */
    private static final Class<?>[] INTERCEPTOR_DEFINITIONS = { ServletInterceptorDefinition.class,
                                                                JSPInterceptorDefinition.class,
                                                                FilterInterceptorDefinition.class,
                                                                ActionServletInterceptorDefinition.class,
                                                                ActionInterceptorDefinition.class,
                                                                StatementInterceptorDefinition.class,
                                                                ConnectionInterceptorDefinition.class,
                                                                PreparedStatementInterceptorDefinition.class,
                                                                CloseStatementInterceptorDefinition.class,
                                                                ClosePreparedStatementInterceptorDefinition.class,
                                                                PostgresInterceptorDefinition.class,
                                                                EjbInterceptorDefinition.class,
                                                                HibernateSessionImplInterceptor.class,
                                                                SpringServletInterceptorDefinition.class,
                                                                Jersey2InterceptorDefinition.class,
                                                                ControllerInterceptorDefinition.class,
                                                                BaseScalaTemplateInterceptorDefinition.class,
                                                                ResultsInterceptorDefinition.class,
                                                                MemcachedInterceptorDefinition.class,
                                                                RedisInterceptorDefinition.class,
                                                                ApacheHttpClientInterceptorDefinition.class,
                                                                JavaHttpURLConnectionInterceptorDefinition.class ,
                                                                JavaHttpClientInterceptorDefinition.class,
                                                                InternalSunHttpClientInterceptorDefinition.class,
                                                                JettyHttpClientInterceptorDefinition.class,
                                                                OkHttpClientInterceptorDefinition.class,
                                                                Log4jInterceptorDefinition.class,
                                                                Log4J2InterceptorDefinition.class,
                                                                JavaUtilLoggingInterceptorDefiniton.class,
                                                                CassandraInterceptorDefinition.class,
                                                                CassandraAsyncInterceptorDefinition.class,
                                                                MongoDBInterceptorDefinition.class,
                                                                MongoDB4xInterceptorDefinition.class,
                                                                ElasticSearchTransportClientInterceptorDefinition.class,
                                                                ElasticSearchRestHighLevelClientInterceptorDefinition.class,
                                                                ElasticSearchRestClientInterceptorDefinition.class,
                                                                MongoReactiveOperationsInterceptorDefinition.class,
                                                                MongoReactiveExecutionInterceptorDefinition.class,
                                                                WebSeqResponseCodeInterceptorDefinition.class,
                                                                JasperInterceptorDefinition.class,
                                                                KafkaInterceptorDefinition.class,
                                                                ActiveMQInterceptorDefinition.class,
                                                                RabbitMQInterceptorDefinition.class,
                                                                BlockingReactorPublisherInterceptorDefinition.class,
                                                                ZohoRunnableJobInterceptorDefinition.class,
                                                                MicronautNettyInterceptorDefinition.class,
                                                                ApacheHttpClientAsyncInterceptorDefinition.class,
                                                                ApacheHttpClient5xInterceptorDefinition.class,
                                                                ApacheHttpClient5xAsyncInterceptorDefinition.class,
                                                                AsyncHttpClientInterceptorDefinition.class,
                                                                CompletableFutureInterceptorDefinition.class,
                                                                JavaAsyncSupplyRunInterceptorDefinition.class,
                                                                GrpcChannelInterceptorDefinition.class,
                                                                GrpcClientCallInterceptorDefinition.class,
                                                                GrpcServerCallInterceptorDefinition.class,
                                                                GrpcServerCallListenerInterceptorDefinition.class,
                                                                GrpcServerListenerInterceptorDefinition.class,
                                                                SynapsePassThruRequestInterceptorDefinition.class,
                                                                SynapseMediatorInterceptorDefinition.class,
                                                                SpringGatewayInterceptorDefinition.class,
                                                                ReactorHttpClientInterceptorDefinition.class,
                                                                WebMethodsInterceptorDefinition.class,
                                                                QuarkusVertxInterceptorDefinition.class,
                                                                SpringBatchInterceptorDefinition.class,
                                                                SpringTaskSchedulerInterceptorDefinition.class,
                                                                QuartzJobInterceptorDefinition.class,
                                                                SpringReactiveExchangeFunctionInterceptorDefinition.class,
                                                                SpringReactiveWebClientInterceptorDefinition.class,
                                                                R2DBCH2InterceptorDefinition.class,
                                                                R2DBCMySqlInterceptorDefinition.class,
                                                                R2DBCPostgresInterceptorDefinition.class,
                                                                R2DBCMsSqlInterceptorDefinition.class,
                                                                NettyServerInterceptorDefinition.class,
                                                                SpringServerHttpAdapterInterceptorDefinition.class,
                                                                ResteasyReactiveServerHandlerInterceptorDefinition.class,
                                                                VertxHttpClientInterceptorDefinition.class,
                                                                VertxSqlClientInterceptorDefinition.class,
                                                                VertxConnectionInterceptorDefinition.class,
                                                                VertxServerInterceptorDefinition.class};
    
    /**
     * Annotation-driven definitions, loaded the same way as INTERCEPTOR_DEFINITIONS but kept in
     * their own map so getAnnotationInterceptors can return just these.
     */
    private static final Class<?>[] ANNOTATION_INTERCEPTOR_DEFINITIONS = { ApmTrackerInterceptorDefinition.class, 
                                                                        ApmRootTrackerInterceptorDefinition.class,
                                                                        Ejb3AnnotationInterceptorDefinition.class,
                                                                         RestletResourceInterceptorDefinition.class,
                                                                         JaxRSInterceptorDefinition.class,
                                                                         JaxWSInterceptorDefinition.class,
                                                                         SpringControllerInterceptorDefinition.class,
                                                                        SpringAsyncInterceptorDefinition.class,
                                                                        SpringKafkaInterceptorDefinition.class,
                                                                        MicronautControllerInterceptorDefinition.class};
    
    /**
     * Main registry: the built-in definitions plus every custom, server, on-demand and
     * collection-map definition added later. The initial capacity is only a sizing hint from the
     * built-in count, and the map grows as entries are added.
     */
    private Map<String, InterceptorDefinition> interceptorDefMap= new HashMap<String, InterceptorDefinition>(INTERCEPTOR_DEFINITIONS.length);
    /**
     * Annotation-based definitions only. Nothing in this class changes it after construction, and
     * getInterceptorDefinition falls back to it when the main map has no entry.
     */
    private Map<String, InterceptorDefinition> annotationInterceptorDefMap= new HashMap<String, InterceptorDefinition>(ANNOTATION_INTERCEPTOR_DEFINITIONS.length);
    /**
     * Pending on-demand requests, mapping a class name to the set of method names queued for it.
     * It is concurrent so that registering and draining can run on different threads.
     * processOnDemandMethodsForInstrumentation removes each entry it handles.
     */
    private final Map<String, Set<String>> onDemandInst = new ConcurrentHashMap<>();
    /**
     * Caps the number of distinct classes waiting in onDemandInst. A request for a new class is
     * dropped once ten classes are queued.
     */
    private static final int MAX_ON_DEMAND_CLASSES = 10;
    /**
     * Caps the number of queued methods per class. A request that arrives when a class already has
     * ten methods queued is dropped.
     */
    private static final int MAX_ON_DEMAND_METHODS_PER_CLASS = 10;
    /**
     * A component name is used only when it is one or more word characters. For example, "DB" is
     * accepted, while "my-comp" or an empty string falls back to Component.APP_CODE.
     */
    private static final Pattern CUSTOM_COMPONENT_PATTERN = Pattern.compile("\\w+");
    /**
     * On-demand method names must be non-empty and made only of ASCII letters, digits and
     * underscores, so regex metacharacters and separators such as ',' or ':' never reach the
     * matcher-building code.
     */
    private static final Pattern ALPHANUMERIC_METHOD_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");
    /**
     * The static definitions are loaded before the custom file is read, so a failure in the custom
     * step never leaves the factory without its built-in interceptors.
     */
    private InterceptorDefinitionFactory(){
        loadStaticInterceptorDefinitions(INTERCEPTOR_DEFINITIONS,interceptorDefMap);
        loadStaticInterceptorDefinitions(ANNOTATION_INTERCEPTOR_DEFINITIONS,annotationInterceptorDefMap);
        JavaAgent.logger.info("All static interceptors loaded successfully.");
        try {
            // Reads instrumentation.conf from the agent's instance directory. Any Throwable raised
            // while reading or parsing it is caught below and only logged, so construction still
            // completes.
            Properties customInterceptorProps = Utils.getContentAsProps(new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "instrumentation.conf"));
            
            // The raw Map cast lets the Properties be treated as String-to-String. Each key is a
            // class pattern and each value takes the form "methods:component".
            loadCustomInterceptorDefinitions((Map)customInterceptorProps);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Error occurred while loading custom interceptors. Exception: " + th.getMessage());
        }
    }
    
    /**
     * The first call runs the constructor, which loads every built-in definition and reads
     * instrumentation.conf. Every later call returns the cached instance.
     */
    public static InterceptorDefinitionFactory getInstance(){
        if(intercepDefFactory==null) {
            intercepDefFactory = new InterceptorDefinitionFactory();
        }
        return intercepDefFactory;
    }
    
    /**
     * Instantiates each listed class and stores it in interceptorMap under its fully qualified
     * class name. A class that is not an InterceptorDefinition, or whose construction throws an
     * Exception, is logged and skipped, and the loop goes on with the next class.
     */
    private void loadStaticInterceptorDefinitions(Class<?>[] interceptorDefinitions,Map<String,InterceptorDefinition> interceptorMap){
        for(Class<?> intercepDefnClz:interceptorDefinitions){
            String intercepDefClzName=intercepDefnClz.getName();
            
            // The JavaHttpURLConnection interceptor is not loaded on IBM Java.
            if(intercepDefnClz==JavaHttpURLConnectionInterceptorDefinition.class && JavaAgentUtil.isIBMJava()){
                continue;
            }
            try{
                // Guards the cast below. A listed class outside the InterceptorDefinition
                // hierarchy is logged at INFO and left out of the map.
                if(!InterceptorDefinition.class.isAssignableFrom(intercepDefnClz)) {
                    JavaAgent.logger.log(Level.INFO,"RND: {} interceptor is notAssignableForm of InterceptorDefiniton",intercepDefnClz);
                    continue;
                }
                // Class.newInstance calls the public no-argument constructor. Any checked or
                // runtime exception from it falls to the catch block, so one broken definition
                // does not stop the rest from loading.
                InterceptorDefinition intercepDef=(InterceptorDefinition) intercepDefnClz.newInstance();
                if(intercepDef!=null) {
                    // Keyed by class name, so getInterceptorDefinition must be given the fully
                    // qualified name of a built-in definition class to find it.
                    interceptorMap.put(intercepDefClzName,intercepDef);
                }
                JavaAgent.logger.log(Level.TRACE,"interceptor {} successfully loaded",intercepDefClzName);
            }
            catch(Exception e) {
                // Only this one definition is lost. The loop continues with the next class in the
                // array.
                JavaAgent.logger.log(Level.WARN,"exception while loading/initializing interceptor: "+intercepDefClzName,e);
            }
        }
    }
    
    /**
     * Turns each instrumentation.conf entry into a CustomInterceptorDefinition. For example,
     * "com.x.Svc = get*, save : DB" becomes a class matcher for "com.x.Svc", a ManyMethodMatcher
     * for "get*" and "save", and the component Component.get("DB"). An entry whose class or method
     * text is not a valid regex is logged and skipped.
     */
    private void loadCustomInterceptorDefinitions(Map<String, String> customIntercepProps) {

        for (Entry<String, String> entry : customIntercepProps.entrySet()) {
            final String className = entry.getKey();

            ClassMatcher classMatcher = null;
            try {
                // The compiled pattern is thrown away. The call only checks that the class text is
                // valid regex syntax before ClassMatcher receives the raw string.
                Pattern.compile(className);
                classMatcher = new ClassMatcher(className);
            } catch (PatternSyntaxException e) {
                JavaAgent.logger.warn(new StringBuilder().append("Invalid class name: ").append(className).append("specified in ").append("instrumentation.conf").toString());

                JavaAgent.logger.warn("Skipping the entry: " + entry);
                continue;
            }

            // All whitespace is removed before splitting, so "get*, save : DB" becomes
            // "get*,save:DB" and then ["get*,save", "DB"]. A value of just ":" splits to an empty
            // array, which is why the length is checked next.
            String[] values = entry.getValue().replaceAll("\\s+", "").split(":");
            
            // When the value is empty or only ":", methods is "". That case selects
            // ALL_METHOD_MATCHER below, so every method of the class is instrumented.
            final String methods = (values.length > 0) ? values[0] : "";
            
            MethodMatcher methodMatcher = null;

            if (!"".equals(methods)) {
                String[] methodz = methods.split(",");
                MethodMatcher[] methodMatcherz = new MethodMatcher[methodz.length];

                for (int i = 0; i < methodz.length; i++) {
                    final String methName = methodz[i];

                    try {
                        // Checks regex syntax only. If any single method pattern is invalid, the
                        // whole entry is dropped rather than keeping the valid ones.
                        Pattern.compile(methName);
                        methodMatcherz[i] = new MethodMatcher(methodz[i], "/.*/");
                    } catch (PatternSyntaxException e) {
                        JavaAgent.logger.warn(new StringBuilder().append("Invalid method name: ").append(methName).append("specified in ").append("instrumentation.conf").toString());

                        JavaAgent.logger.warn("Skipping the entry: " + entry);

                        // A null array marks the entry as invalid, so methodMatcher stays null and
                        // the check before registration skips this class.
                        methodMatcherz = null;

                        break;
                    }

                }

                if (methodMatcherz != null) {
                    // Wraps the per-method matchers in a ManyMethodMatcher, which is then used as
                    // one matcher for the custom definition.
                    methodMatcher = new ManyMethodMatcher(methodMatcherz);
                }
            } else {
                // An empty method list means the whole class is instrumented, using the shared
                // all-methods matcher.
                methodMatcher = MethodInterceptorDefinition.ALL_METHOD_MATCHER;
            }

            Component component = Component.APP_CODE;

            // The component is taken only from a second ':' segment that matches
            // CUSTOM_COMPONENT_PATTERN. For example, "run:DB" gives Component.get("DB"), while
            // "run" alone or "run:bad-name" keeps APP_CODE.
            if (values.length > 1 && CUSTOM_COMPONENT_PATTERN.matcher(values[1]).matches()) {
                component = Component.get(values[1]);
            }

            if (classMatcher != null && methodMatcher != null) {
                // The pointcut name is the class pattern followed by the component text.
                // Properties keys are unique, so each class pattern from the file produces at most
                // one custom definition.
                final String pointCutName = className + component.toString();
                final InterceptorDefinition customIntercepDef = new CustomInterceptorDefinition(pointCutName, classMatcher, null, methodMatcher, component);

                JavaAgent.logger.info("Adding custom interceptor: " + customIntercepDef + "to interceptor factory.");
                interceptorDefMap.put(pointCutName, customIntercepDef);
            }
        }

        JavaAgent.logger.info("All custom interceptors loaded successfully");
    }
    
    /**
     * Adds tracing or root-tracker definitions for the given class-to-"methods:component" map. It
     * then asks the retransform engine to reprocess every class that escaped instrumentation,
     * once, after all entries are handled.
     */
    public void sanitizeInterceptorDefinitions(final Map<String, String> customInterceptors,
            final boolean isRootTrackerDefinition) {
        lookupAndCreateInterceptorDefinitions(customInterceptors, isRootTrackerDefinition);
        JavaAgent.getInstance().getClassRetransformEngine().retransformEscaped();
    }

    /**
     * For each class, this builds matchers only for the methods not already covered by a
     * definition that InterceptorDefinitionIndex finds for that class. For example, if an existing
     * interceptor matches "run" and the request is "run,stop", only "stop" gets a new definition.
     * If every method is already covered, nothing is added for that class.
     */
    private void lookupAndCreateInterceptorDefinitions(final Map<String, String> customInterceptors,
            final boolean isRootTrackerDefinition) {
        InterceptorDefinitionIndex interceptorDefIndex = InterceptorDefinitionIndex.getInstance();
        for (Map.Entry<String, String> entry : customInterceptors.entrySet()) {
            final String className = entry.getKey();
            try {
                // Rejects a class name that is not valid regex syntax before any work is done.
                // Only that entry is skipped.
                Pattern.compile(className);
            } catch (Throwable th) {
                JavaAgent.logger.warn("Invalid class name skipping entry: " + className);
                continue;
            }
            try {
                final String[] values = entry.getValue().replaceAll("\\s+", "").split(":");
                final String[] methods = (values.length > 0) ? values[0].split(",") : new String[] { "" };
                // This follows the same rule as the config file: a valid second segment selects
                // the component, and anything else means APP_CODE. The component is used only when
                // a CustomInterceptorDefinition is built.
                final Component component = (values.length > 1
                        && CUSTOM_COMPONENT_PATTERN.matcher(values[1]).matches()) ? Component.get(values[1])
                                : Component.APP_CODE;
                MethodMatcher[] methodMatcher = null;
                // Finds the existing definitions whose class matcher accepts this class name. The
                // two null arguments leave the other lookup criteria unset.
                List<InterceptorDefinition> matchingList = interceptorDefIndex.lookup(className, null, null);
                if (matchingList.isEmpty()) {
                    methodMatcher = new MethodMatcher[methods.length];
                    for (int i = 0; i < methods.length; i++) {
                        methodMatcher[i] = new MethodMatcher(methods[i].equals("") ? "/.*/" : methods[i], "/.*/");
                    }
                } else {
                    List<MethodMatcher> newMethods = new ArrayList<MethodMatcher>();
                    for (String method : methods) {
                        method = (method.equals("")) ? "/.*/" : method;
                        boolean matches = false;
                        for (InterceptorDefinition interceptor : matchingList) {
                            // A method counts as covered when any matching interceptor's
                            // includeMethodMatcher accepts the requested name. The loop stops at
                            // the first such interceptor.
                            matches = interceptor.includeMethodMatcher.matches(method, "/.*/");
                            if (matches) {
                                break;
                            }
                        }
                        if (!matches) {
                            newMethods.add(new MethodMatcher(method, "/.*/"));
                        }
                    }
                    // The array stays null when every requested method was already covered, and
                    // that null makes the step below skip registration.
                    if (!newMethods.isEmpty()) {
                        methodMatcher = newMethods.toArray(new MethodMatcher[newMethods.size()]);
                    }
                    newMethods.clear();
                    newMethods = null;
                }
                if (methodMatcher != null) {
                    // The current time is appended to the class name to give a new key. Requests
                    // for the same class at different times therefore add separate definitions
                    // instead of replacing earlier ones.
                    final String pointcutName = className + System.currentTimeMillis();
                    // Root-tracker requests get a CustomInterceptorDefinition that carries the
                    // parsed component. Other requests get a TracingInterceptorDefinition, which
                    // does not use the component.
                    final InterceptorDefinition interceptorDef = isRootTrackerDefinition
                            ? new CustomInterceptorDefinition(pointcutName, new ClassMatcher(className), null,
                                    new ManyMethodMatcher(methodMatcher), component)
                            : new TracingInterceptorDefinition(pointcutName, new ClassMatcher(className), null,
                                    new ManyMethodMatcher(methodMatcher));
                    interceptorDefMap.put(pointcutName, interceptorDef);
                    // Asks the retransform engine to reprocess just this class if it escaped
                    // instrumentation, so the new definition can take effect on a class that is
                    // already loaded.
                    JavaAgent.getInstance().getClassRetransformEngine()
                            .retransformIfEscapedFromInstrumentation(className);
                    JavaAgent.logger.log(Level.INFO,
                            "Custom interceptor " + interceptorDef + " added to interceptor factory");
                }
            } catch (Throwable th) {
                // Any failure while building this class's definition is logged and the loop moves
                // on to the next class.
                JavaAgent.logger.log(Level.WARN,
                        "Error occurred while creating interceptor for clz: " + className + " Exception: " + th.getMessage());
            }
        }
    }

    /**
     * Handles a server payload that maps each class name to a map of method name to component
     * name. Each method that is not already covered gets its own CustomInterceptorDefinition.
     * After all classes are processed, a single retransformEscaped call runs.
     */
    public void loadInterceptorsFromServer(final Map<String, Map> customInterceptors) {
        JavaAgent.logger.info("Processing custom instrumentation configuration received from server. "+customInterceptors);
        InterceptorDefinitionIndex interceptorDefIndex = InterceptorDefinitionIndex.getInstance();
        for (Map.Entry<String, Map> entry : customInterceptors.entrySet()) {
            // Whitespace is removed from the class name, and later from method and component
            // names, so " com.x.A " and "com.x.A" are treated as the same class.
            final String className = StringUtils.removeAllWhiteSpaces(entry.getKey());
            try {
                Pattern.compile(className);
            } catch (Throwable th) {
                JavaAgent.logger.warn("Invalid class name skipping entry: " + className);
                continue;
            }
            try {
                // The inner map is raw, so a key or value that is not a String fails when it is
                // assigned below. That ClassCastException is caught at the class level, which ends
                // processing of the remaining methods for that class.
                Map<String,String> methodsComponent = entry.getValue();
                for(Entry<String,String> methodsEntry : methodsComponent.entrySet()) {
                    String method = StringUtils.removeAllWhiteSpaces(methodsEntry.getKey());
                    String componentName = StringUtils.removeAllWhiteSpaces(methodsEntry.getValue());
                    method = method.equals("*")?"/.*/":method;
                    // An empty or non-word component name, for example "" or "a.b", falls back to
                    // APP_CODE.
                    final Component component = ( CUSTOM_COMPONENT_PATTERN.matcher(componentName).matches()) ? Component.get(componentName)
                            : Component.APP_CODE;
                    MethodMatcher methodMatcher = null;
                    // Repeated for each method, so the coverage check sees whatever the index
                    // returns for this class at that moment.
                    List<InterceptorDefinition> matchingList = interceptorDefIndex.lookup(className, null, null);
                    if (!matchingList.isEmpty()) {
                        boolean isMethodFound = false;
                        for (InterceptorDefinition interceptor : matchingList) {
                            isMethodFound = interceptor.includeMethodMatcher.matches(method, "/.*/");
                            if (isMethodFound) {
                                JavaAgent.logger.info("No new methods, already instrumented. "+interceptor);
                                break;
                            }
                        }
                        // Only a method that no existing definition accepts gets a matcher. For a
                        // covered method the "already instrumented" log above is the only effect.
                        if (!isMethodFound) {
                            methodMatcher = new MethodMatcher(method, "/.*/");
                        }
                    } else {
                        // No existing definition matches the class at all, so the requested method
                        // is always added.
                        methodMatcher = new MethodMatcher(method, "/.*/");
                    }
                    
                    if (methodMatcher != null) {
                        // As in lookupAndCreateInterceptorDefinitions, the class name and the current
                        // time in milliseconds; the method keeps the class's methods apart.
                        final String pointcutName = className + method + System.currentTimeMillis();
                        final InterceptorDefinition interceptorDef = new CustomInterceptorDefinition(pointcutName,
                                new ClassMatcher(className), null, methodMatcher, component);
                        // The key combines class, method and time. Two methods of one class
                        // handled within the same millisecond therefore still get distinct
                        // entries.
                        interceptorDefMap.put(pointcutName, interceptorDef);
                        JavaAgent.getInstance().getClassRetransformEngine()
                                .retransformIfEscapedFromInstrumentation(className);
                        JavaAgent.logger.log(Level.INFO,
                                "Custom interceptor " + interceptorDef + " added to interceptor factory");
                    }
                }
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN,
                        "Error occurred while creating interceptor for clz: " + className + " Exception: " + th.getMessage());
            }
        }
        // One pass over escaped classes after the whole payload is handled, in addition to the
        // per-class retransform requests made above.
        JavaAgent.getInstance().getClassRetransformEngine().retransformEscaped();
    }
    
    /**
     * Returns a new list filled from the annotation map's values at the time of the call. Adding
     * to or removing from that list does not change the map.
     */
    public List<InterceptorDefinition> getAnnotationInterceptors(){
        return new ArrayList<InterceptorDefinition>(annotationInterceptorDefMap.values());
    }
    
    /**
     * Registers the collection-map definition under its own name. Calling it again replaces the
     * previous instance with a new one.
     */
    public void addClassesToInterceptorDefMap() {
        interceptorDefMap.put(CollectionMapInterceptorDefinition.name, new CollectionMapInterceptorDefinition());
    }
    
    /**
     * Removes the collection-map definition by the same name that addClassesToInterceptorDefMap
     * uses. Nothing happens if it is absent.
     */
    public void removeClassesFromInterceptorDefMap() {
        interceptorDefMap.remove(CollectionMapInterceptorDefinition.name);
    }
    
    /**
     * Looks in the main map first, so a name found there wins over one in the annotation map. The
     * result is null when neither map has the name.
     */
    public InterceptorDefinition getInterceptorDefinition(String pcName) {
        InterceptorDefinition interceptor = interceptorDefMap.get(pcName);
        return interceptor != null ? interceptor : annotationInterceptorDefMap.get(pcName);
    }

    /**
     * Registers a method for on-demand instrumentation.
     * The actual instrumentation is deferred to processOnDemandMethodsForInstrumentation().
     */
    public void registerOnDemandMethodForInstrumentation(String className, String methodName) {
        // The class limit is checked only for a class that is not yet queued. Adding more methods
        // to an already queued class is limited only by the per-class cap.
        Set<String> methods = onDemandInst.get(className);
        if (methods == null) {
            if (onDemandInst.size() >= MAX_ON_DEMAND_CLASSES) {
                JavaAgent.logger.warn("On-demand instrumentation queue full (" + MAX_ON_DEMAND_CLASSES + " classes); dropping " + className);
                return;
            }
            // computeIfAbsent returns the existing set if another thread added the class after the
            // get above, so both callers share one set.
            methods = onDemandInst.computeIfAbsent(className, k -> ConcurrentHashMap.newKeySet());
        }
        // The cap is checked before adding, so a class holds at most ten queued names. A name
        // already in the set is still dropped once the set is full.
        if (methods.size() >= MAX_ON_DEMAND_METHODS_PER_CLASS) {
            JavaAgent.logger.warn("On-demand instrumentation queue full (" + MAX_ON_DEMAND_METHODS_PER_CLASS + " methods) for class: " + className + "; dropping " + methodName);
            return;
        }
        // The set ignores duplicates, so registering the same method twice queues it only once.
        methods.add(methodName);
    }

    /**
     * Drains the on-demand registry and creates custom interceptors for the registered methods.
     */
    public void processOnDemandMethodsForInstrumentation() {
        // Returns early when nothing is queued, which avoids building an empty map and calling the
        // lookup.
        if (onDemandInst.isEmpty()) {
            return;
        }
        Map<String, String> customInterceptors = new HashMap<>();
        // The iterator is used so each entry can be removed while the loop walks the concurrent
        // map.
        Iterator<Entry<String, Set<String>>> it = onDemandInst.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Set<String>> entry = it.next();
            // Keep only names made of letters, digits and underscores: drop empty strings and any name
            // containing characters that would break the comma-joined instrumentation list.
            List<String> validMethods = new ArrayList<>();
            for (String method : entry.getValue()) {
                if (ALPHANUMERIC_METHOD_PATTERN.matcher(method).matches()) {
                    validMethods.add(method);
                }
            }
            if (!validMethods.isEmpty()) {
                // The names are joined with commas to fit the "methods:component" format that
                // lookupAndCreateInterceptorDefinitions parses. No ':' is added, so the component
                // defaults to APP_CODE. For example, {"run", "stop"} becomes "run,stop".
                customInterceptors.put(entry.getKey(), String.join(",", validMethods));
            }
            // The entry is removed whether or not any name passed the check. This frees the slot
            // so a full class queue can take new classes again.
            it.remove();
        }
        if (!customInterceptors.isEmpty()) {
            // Always uses the root-tracker path, so queued methods become
            // CustomInterceptorDefinitions. The per-class retransform happens inside that call.
            lookupAndCreateInterceptorDefinitions(customInterceptors, true);
        }
    }
}

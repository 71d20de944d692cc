/*
 * Adds distributed tracing headers to Spring WebClient requests and closes exchange trackers when
 * a response is read. When a request spec builds its request, the headers go straight into the
 * spec's header object. When a ClientResponse is turned into an entity, an entity list or a body,
 * the request behind it is found by reflection. Its hashCode is then used to evict the matching
 * SpringReactiveExchangeFunctionTracker from AsyncTracerService. No tracker is ever returned,
 * because none is created here.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.calvodex.apminsight.agent.trackers.httpclient.async.SpringReactiveExchangeFunctionTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class SpringReactiveWebClientInterceptorDefinition extends TracingInterceptorDefinition {
    /**
     * The two descriptors cover the Class and ParameterizedTypeReference overloads that return a
     * Mono; one array serves both toEntity and toEntityList.
     */
    public static final String[] ENTITY_METHOD_DESC = new String[] { "(Ljava/lang/Class;)Lreactor/core/publisher/Mono;", "(Lorg/springframework/core/ParameterizedTypeReference;)Lreactor/core/publisher/Mono;" };

    public SpringReactiveWebClientInterceptorDefinition() {
        super(SpringReactiveWebClientInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new InterfaceTypeMatcher("org/springframework/web/reactive/function/client/WebClient$RequestBodyUriSpec"), new InterfaceTypeMatcher("org/springframework/web/reactive/function/client/ClientResponse")), null, new ManyMethodMatcher(new MethodMatcher("initRequestBuilder", "()Lorg/springframework/web/reactive/function/client/ClientRequest$Builder;"), new MethodMatcher("toEntity", ENTITY_METHOD_DESC), new MethodMatcher("toEntityList", ENTITY_METHOD_DESC), new MethodMatcher("body", "(Lorg/springframework/web/reactive/function/BodyExtractor;)Ljava/lang/Object;")));
    }

    @Override
    public Tracker getTracker(final String className, final String methodName, final Object thisObj, final Object[] args) {
        // initRequestBuilder runs on the request spec, so the headers are added before the request
        // is built and nothing is tracked.
        if (methodName.equals("initRequestBuilder")) {
            this.setDTHeaderInRequest(thisObj);
            return null;
        }
        Object inserterRequest = null;
        try {
            // The response holds a supplier of its request in a requestSupplier field. The value
            // in the supplier's second declared field is taken as the request, so the order of
            // declared fields decides what is read.
            final Field f = thisObj.getClass().getDeclaredField("requestSupplier");
            f.setAccessible(true);
            final Object requestSupplier = f.get(thisObj);
            final Field[] supplierFields = requestSupplier.getClass().getDeclaredFields();
            supplierFields[1].setAccessible(true);
            inserterRequest = supplierFields[1].get(requestSupplier);
        }
        catch (final Throwable th) {
            JavaAgent.logger.warn("[ReactiveWebClient] Exception occured when trying to get object of " + thisObj.getClass().getSimpleName() + ": " + th.getMessage());
            // If the request cannot be reached, no tracker lookup happens.
            return null;
        }
        // The lookup key is the request's hashCode, so it only finds a tracker stored under that
        // same request; null means none was pending.
        final SpringReactiveExchangeFunctionTracker storedExchangeFuncTracker = (SpringReactiveExchangeFunctionTracker)AsyncTracerService.getInstance().evictTracker(inserterRequest.hashCode());
        if (storedExchangeFuncTracker != null) {
            JavaAgent.logger.debug("[ReactiveWebClient] Marking completed for " + storedExchangeFuncTracker.getTrackerSignature());
            // The response object itself becomes the completion value.
            storedExchangeFuncTracker.markCompleted(thisObj);
        }
        inserterRequest = null;
        return null;
    }

    public void setDTHeaderInRequest(final Object requestObject) {
        try {
            final SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                final Class<?> requestClass = requestObject.getClass();
                final Field f = requestClass.getDeclaredField("headers");
                f.setAccessible(true);
                Object headerObj = f.get(requestObject);
                // When the headers field is still null, the declared getHeaders method is called
                // to obtain the header object.
                if (headerObj == null) {
                    final Method m = requestClass.getDeclaredMethod("getHeaders");
                    m.setAccessible(true);
                    headerObj = m.invoke(requestObject);
                }
                final Class<?> headerClass = headerObj.getClass();
                // add(String, String) is found on the runtime header class and called once for
                // each name and value that DistributedTracingHeaders returns.
                final Method m = headerClass.getMethod("add", String.class, String.class);
                m.setAccessible(true);
                final Map<String, String> dtHeaders = DistributedTracingHeaders.getHeaders(null, false, true);
                for (final Map.Entry<String, String> entry : dtHeaders.entrySet()) {
                    m.invoke(headerObj, entry.getKey(), entry.getValue());
                }
                JavaAgent.logger.trace("[DistributedTracing] Outgoing request id added to header Reactive WebClient request.");
            }
        }
        catch (final Exception e) {
            // Reflective failures are logged, and the request goes out without the headers.
            JavaAgent.logger.log(Level.WARN, "[ReactiveWebClient] Unable to set DT header in request. Exception: " + e.getMessage());
        }
    }
}

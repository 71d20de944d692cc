/*
 * Instruments JAX-RS resource methods in both the javax and jakarta namespaces, matched by their
 * Path or HTTP-verb annotations. The first woven call on a thread's sequence becomes a
 * JaxRSRequestTracker carrying HTTP details from JaxRSRequestPathFinder. Calls nested inside an
 * existing trace become plain DefaultTrackers. The private helpers resolve the
 * java.lang.reflect.Method for a call, read its verb or Path annotation, and join a base path with
 * the method's path.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.jaxrs;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.JaxRSRequestTracker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class JaxRSInterceptorDefinition extends AnnotationInterceptorDefinition{
    /**
     * Built once per definition and reused on every call to resolve HTTP info for the intercepted
     * class and method.
     */
    private JaxRSRequestPathFinder pathMapper;

    public JaxRSInterceptorDefinition(){
        super(JaxRSInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(new AnnotationMatcher("Ljavax/ws/rs/Path;"),
                new AnnotationMatcher("Ljavax/ws/rs/GET;"), new AnnotationMatcher("Ljavax/ws/rs/POST;"), new AnnotationMatcher("Ljavax/ws/rs/PUT;"),
                new AnnotationMatcher("Ljavax/ws/rs/DELETE;"), new AnnotationMatcher("Ljavax/ws/rs/HEAD;"), new AnnotationMatcher("Ljavax/ws/rs/OPTIONS;"),
                new AnnotationMatcher("Ljakarta/ws/rs/Path;"), new AnnotationMatcher("Ljakarta/ws/rs/GET;"), new AnnotationMatcher("Ljakarta/ws/rs/POST;"),
                new AnnotationMatcher("Ljakarta/ws/rs/PUT;"), new AnnotationMatcher("Ljakarta/ws/rs/DELETE;"), new AnnotationMatcher("Ljakarta/ws/rs/HEAD;"),
                new AnnotationMatcher("Ljakarta/ws/rs/OPTIONS;")));
        pathMapper = new JaxRSRequestPathFinder();
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        // Synthetic lambda bodies carry lambda$ names and get no tracker.
        if (!methodName.startsWith("lambda$")) {
            BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
            // No trackers yet on this thread's sequence marks this method as the request entry
            // point, so it opens a request tracker; otherwise it is recorded as a nested call.
            if(SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount()==0) {
                String[] info = pathMapper.getHttpInfo(className,methodName,thisObj);
                return new JaxRSRequestTracker(pointcut, info[1], info[0]);
            }
            return new DefaultTracker(pointcut,thisObj,args);
        }
        return null;
    }

    /**
     * Returns the simple name of the first annotation that fully matches one of the six verbs. It
     * returns null when none matches or when the method cannot be resolved.
     */
    private String getHttpMethod(Object thisObj, String methodName, Object[] args){
        try {
            Method method = getMethodObject(methodName, thisObj, args);
            Annotation[] allAnnotations = method.getAnnotations();

            for (Annotation annotation : allAnnotations) {
                String name = annotation.annotationType().getSimpleName();
                if(name.matches("GET|POST|PUT|DELETE|HEAD|OPTIONS")) {
                    return name;
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[JAX-WS] Unable to determine the http method. Exception: "+e.getMessage());
        }
        return null;
    }

    /*
     * Joins the path given in the annotations string (text after '=') with the
     * method's own Path annotation value.
     */
    private String constructRequestPath(Object thisObj, String methodName, Object[] args, String annotations) {
        String reqPath = null;
        if (!StringUtils.isEmptyString(annotations)){
            // Everything after the first '=' is kept; with no '=', indexOf gives -1, so the whole
            // string is kept.
            reqPath = annotations.substring(annotations.indexOf('=') +1);
        }

        try {
            String partPath = getAnnotationValue(thisObj, methodName, args);
            if(partPath != null && !partPath.equals(reqPath)){
                // Exactly one slash joins the two parts: "/api/" + "/users" and "/api" + "users"
                // both give "/api/users". A method path equal to the base path is not appended
                // again.
                reqPath = reqPath + ((reqPath.endsWith("/")) ? (partPath.startsWith("/") ? partPath.substring(1) : partPath) : (partPath.startsWith("/") ? partPath : "/"+partPath));
            }
        } catch (Exception e){
            JavaAgent.logger.log(Level.WARN, "[JAX-WS] Unable to get Path annotation value. Exception: " + e.getMessage(), e);
        }
        return reqPath;
    }

    private String getAnnotationValue(Object thisObj, String methodName, Object[] args) throws Exception{
        Method method = getMethodObject(methodName, thisObj, args);
        // Only javax.ws.rs.Path is looked up. It is loaded through the resource class's own
        // loader, so the Class is the one that loader resolves for that name.
        Class pathClass = thisObj.getClass().getClassLoader().loadClass("javax.ws.rs.Path");
        Object pathClassObj = method.getAnnotation(pathClass);
        if(pathClassObj != null) {
            // value() is looked up on the annotation instance's runtime class and invoked
            // reflectively.
            Method value = pathClassObj.getClass().getDeclaredMethod("value");
            return (String) value.invoke(pathClassObj);
        }
        return null;
    }

    private Method getMethodObject(String methodName, Object thiz, Object[] args) throws Exception {
        // Parameter types are the arguments' runtime classes, and getMethod matches exactly. So
        // every argument must be non-null and of exactly the declared type, and the method must be
        // public; otherwise the exception reaches the caller.
        Class[] types = new Class[args.length];
        int i = 0;
        for(Object arg : args){
            types[i++] = arg.getClass();
        }
        return thiz.getClass().getMethod(methodName, types);
    }
}

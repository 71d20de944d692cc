package com.calvodex.apminsight.agent.trackers.http;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * A javax or jakarta HttpServletRequest. The agent compiles against neither servlet API: each call
 * goes by reflection through the servlet interface the request implements, so that it works on
 * every container's own (often non-public) request classes.
 */
public class ServletHttpRequest extends ServerHttpRequest {
    private static final String HTTP_REQUEST = "http.HttpServletRequest";
    private final Object request;
    private final Class<?> type;

    public ServletHttpRequest(Object request) {
        this.request = request;
        this.type = servletType(request.getClass(), HTTP_REQUEST);
    }

    public static boolean isHttpRequest(Object request) {
        return request != null && servletType(request.getClass(), HTTP_REQUEST) != null;
    }

    /**
     * The javax.servlet or jakarta.servlet type of that name (e.g. "http.HttpServletRequest") among
     * the class and its super types, or null.
     */
    static Class<?> servletType(Class<?> clazz, String name) {
        if (clazz == null) {
            return null;
        }
        if (clazz.getName().equals("javax.servlet." + name) || clazz.getName().equals("jakarta.servlet." + name)) {
            return clazz;
        }
        for (Class<?> iface : clazz.getInterfaces()) {
            Class<?> found = servletType(iface, name);
            if (found != null) {
                return found;
            }
        }
        return servletType(clazz.getSuperclass(), name);
    }

    /**
     * Calls the public method of the servlet type; every argument is a String.
     */
    static Object invoke(Class<?> type, Object target, String method, Object... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            return type.getMethod(method, types).invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(method, e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(method, e);
        }
    }

    private Object call(String method, Object... args) {
        return invoke(type, request, method, args);
    }

    @Override
    public String getRemoteIP() {
        return (String) call("getRemoteAddr");
    }

    @Override
    public String getRequestURL() {
        return call("getRequestURL").toString();
    }

    @Override
    public String getMethod() {
        return (String) call("getMethod");
    }

    @Override
    public String getContextPath() {
        return (String) call("getContextPath");
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getHeaderNames() {
        return Collections.list((Enumeration<String>) call("getHeaderNames"));
    }

    @Override
    public String getHeader(String name) {
        return (String) call("getHeader", name);
    }

    @Override
    public void setCharacterEncoding(String encoding) {
        call("setCharacterEncoding", encoding);
    }

    @Override
    public String getQueryString() {
        return (String) call("getQueryString");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String[]> getParameterMap() {
        return (Map<String, String[]>) call("getParameterMap");
    }

    /**
     * The request body's length, -1 when unknown.
     */
    public long getContentLength() {
        return ((Number) call("getContentLength")).longValue();
    }
}

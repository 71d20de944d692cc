package com.calvodex.apminsight.agent.trackers.http;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The request of a server the agent does not compile against (Netty, Reactor Netty, WebFlux,
 * Vert.x, Micronaut, Synapse), read by reflection through the accessors these servers share
 * (uri(), absoluteURI(), getURI(), method(), headers(), remoteAddress(), ...). Its parameters are
 * those of the query string.
 */
public class ReactiveHttpRequest extends ServerHttpRequest {
    private final Object request;
    /** As the server gives it: absolute, or a path with the query. */
    private final String url;
    private final String method;
    private String encoding = "UTF-8";

    public ReactiveHttpRequest(Object request) {
        this(request, null, null);
    }

    public ReactiveHttpRequest(Object request, String url, String method) {
        this.request = request;
        Object uri = url != null ? url : call(request, "absoluteURI", "getURI", "uri", "getUri");
        Object verb = method != null ? method : call(request, "method", "getMethodName", "getMethod");
        this.url = uri == null ? "/" : uri.toString();
        this.method = verb == null ? null : verb.toString();
    }

    /**
     * Calls the first public no-argument method of these names the object has; null if none.
     */
    public static Object call(Object target, String... names) {
        for (String name : names) {
            Method method = find(target, name, 0);
            if (method != null) {
                return invoke(target, method);
            }
        }
        return null;
    }

    /**
     * Calls the public method of that name whose parameters all take a String.
     */
    static Object callWith(Object target, String name, Object... args) {
        Method method = find(target, name, args.length);
        if (method == null) {
            throw new IllegalStateException(target.getClass().getName() + '.' + name);
        }
        return invoke(target, method, args);
    }

    private static Method find(Object target, String name, int params) {
        for (Method method : target == null ? new Method[0] : target.getClass().getMethods()) {
            boolean match = method.getName().equals(name) && method.getParameterTypes().length == params;
            for (int i = 0; match && i < params; i++) {
                match = method.getParameterTypes()[i].isAssignableFrom(String.class);
            }
            if (match) {
                return method;
            }
        }
        return null;
    }

    private static Object invoke(Object target, Method method, Object... args) {
        try {
            // Public methods of non-public classes.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(method.getName(), e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(method.getName(), e);
        }
    }

    /**
     * The value of a field the object's class declares.
     */
    public static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object headers(Object message, String own) {
        return call(message, own, "headers", "getHeaders");
    }

    @SuppressWarnings("unchecked")
    static List<String> headerNames(Object headers) {
        Object names = headers instanceof Map ? ((Map<?, ?>) headers).keySet() : call(headers, "names", "headerNames", "keySet");
        return names == null ? Collections.<String>emptyList() : new ArrayList<String>((Collection<String>) names);
    }

    /**
     * The first value, whether get gives a value or a list (Spring).
     */
    static String firstHeader(Object headers, String name) {
        Object value = headers == null ? null : callWith(headers, "get", name);
        if (value instanceof Collection) {
            value = ((Collection<?>) value).isEmpty() ? null : ((Collection<?>) value).iterator().next();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String getRemoteIP() {
        Object address = call(request, "remoteAddress", "getRemoteAddress");
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            return inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
        }
        return address == null ? null : String.valueOf(call(address, "hostAddress", "host"));
    }

    /**
     * A path alone is completed with the Host header.
     */
    @Override
    public String getRequestURL() {
        String host = url.startsWith("/") ? getHeader("Host") : null;
        String full = url.startsWith("/") ? "http://" + (host == null ? "localhost" : host) + url : url;
        int query = full.indexOf('?');
        return query < 0 ? full : full.substring(0, query);
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getContextPath() {
        return "";
    }

    @Override
    public List<String> getHeaderNames() {
        return headerNames(headers(request, "requestHeaders"));
    }

    @Override
    public String getHeader(String name) {
        return firstHeader(headers(request, "requestHeaders"), name);
    }

    /**
     * The encoding the query parameters are decoded with.
     */
    @Override
    public void setCharacterEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String getQueryString() {
        int query = url.indexOf('?');
        return query < 0 ? null : url.substring(query + 1);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> params = new LinkedHashMap<String, String[]>();
        String query = getQueryString();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
                String[] values = params.get(key);
                values = values == null ? new String[1] : Arrays.copyOf(values, values.length + 1);
                values[values.length - 1] = value;
                params.put(key, values);
            } catch (Exception e) {
                // A malformed pair is left out.
            }
        }
        return params;
    }
}

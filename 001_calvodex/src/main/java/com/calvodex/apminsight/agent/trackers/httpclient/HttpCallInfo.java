/*
 * Reads an outgoing HTTP call's details by reflection from a client library's request and response
 * objects and hands them to the metrics. The constructor reads the verb, the request body length
 * and the URL, and setUrl splits the URL into a path and a host:port address. readResponse later
 * fills in the status code, Content-Length and the callee's DT data, which is parsed as JSON from
 * a response header. record and putEntry report only the values that were found. Every reflective
 * read goes through first(), which yields null when nothing matches, so absent values stay null or
 * -1.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONValue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What the HTTP client trackers report of a call, read by reflection from the client library's
 * request and response objects (the accessor names below are those of the supported clients): URL,
 * method, server address, status code, body sizes and the DT data a monitored callee answers with.
 */
public class HttpCallInfo {
    /**
     * Names are tried in array order and the first one the class has wins, so earlier entries take
     * priority.
     */
    private static final String[] URL_METHODS = {"resourceUrl", "uri", "getURI", "getUri", "url", "getURL", "getUrl"};
    private static final String[] VERB_METHODS = {"method", "getMethod", "getRequestMethod"};
    private static final String[] BODY_METHODS = {"getEntity", "body", "bodyPublisher"};
    private static final String[] LENGTH_METHODS = {"getContentLength", "contentLength"};
    private static final String[] STATUS_METHODS = {"statusCode", "getCode", "code", "getStatus", "getResponseCode", "status", "getStatusLine"};
    /**
     * Used when the status accessor returns an object, such as a status line, rather than a
     * number.
     */
    private static final String[] STATUS_VALUE_METHODS = {"getStatusCode", "value", "code"};
    private static final String[] HEADER_METHODS = {"getHeaderField", "header", "getHeader", "getFirstHeader"};
    private static final String[] HEADERS_METHODS = {"headers", "getHeaders", "responseHeaders"};
    /**
     * Called on the headers collection with the header name as the argument.
     */
    private static final String[] HEADER_VALUE_METHODS = {"firstValue", "get", "header"};

    private String url;
    private String method;
    private String address;
    private String path;
    /**
     * -1 means unknown; record skips negative sizes and codes.
     */
    private long bytesOut = -1;
    private volatile long bytesIn = -1;
    private volatile int statusCode = -1;
    private volatile Map<String, Object> dtData;

    /**
     * url null takes the URL from the request object.
     */
    public HttpCallInfo(Object request, String url) {
        Object verb = first(request, VERB_METHODS);
        method = verb == null ? null : verb.toString();
        // The body accessor may return an Optional or a List, so it is unwrapped before its length
        // is asked for.
        Object length = first(unwrap(first(request, BODY_METHODS)), LENGTH_METHODS);
        bytesOut = length instanceof Number ? ((Number) length).longValue() : -1;
        // An explicit url takes precedence over the request's own.
        Object fullUrl = url != null ? url : first(request, URL_METHODS);
        setUrl(fullUrl == null ? "" : fullUrl.toString());
    }

    /**
     * The query and fragment are left out; the port defaults to the scheme's.
     */
    private void setUrl(String fullUrl) {
        int end = fullUrl.length();
        for (char c : new char[]{'?', '#'}) {
            end = fullUrl.indexOf(c) >= 0 ? Math.min(end, fullUrl.indexOf(c)) : end;
        }
        url = fullUrl.substring(0, end);
        int schemeEnd = url.indexOf("://");
        String rest = schemeEnd < 0 ? url : url.substring(schemeEnd + 3);
        // Without "://" the whole string is treated as the path; otherwise the path starts at the
        // first '/' after the authority, or at the end when there is none.
        int slash = schemeEnd < 0 ? 0 : (rest.indexOf('/') < 0 ? rest.length() : rest.indexOf('/'));
        path = slash < rest.length() ? rest.substring(slash) : "/";
        // Starting just after the last '@' before the path drops any user info: "u:p@h:81/x" gives
        // "h:81"; with no '@' lastIndexOf returns -1, so the slice starts at 0.
        String authority = schemeEnd < 0 ? "" : rest.substring(rest.lastIndexOf('@', slash) + 1, slash);
        if (!authority.isEmpty() && JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            String scheme = url.substring(0, schemeEnd).toLowerCase();
            address = InetAddressUtil.getPort(authority) >= 0 ? authority : authority + ":" + (scheme.equals("https") || scheme.equals("wss") ? 443 : 80);
        }
    }

    /**
     * Reads the status code, the body size (Content-Length) and the callee's DT data.
     */
    public void readResponse(Object response) {
        if (response == null) {
            return;
        }
        Object status = first(response, STATUS_METHODS);
        // A non-numeric status gets a second lookup for its numeric value.
        if (status != null && !(status instanceof Number)) {
            status = first(status, STATUS_VALUE_METHODS);
        }
        if (status instanceof Number) {
            statusCode = ((Number) status).intValue();
        }
        String length = header(response, "Content-Length");
        if (length != null) {
            try {
                // A value that fails to parse leaves bytesIn at its previous value.
                bytesIn = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                JavaAgent.logger.debug("[HttpClient] Content-Length {} not a number", length);
            }
        }
        // A missing header becomes the text "null", which does not parse to a JSONObject, so
        // dtData keeps its previous value.
        Object data = JSONValue.parse(String.valueOf(header(response, DistributedTracingHeaders.DT_DATA_HEADER)));
        if (data instanceof JSONObject) {
            dtData = (JSONObject) data;
        }
    }

    private static String header(Object response, String name) {
        // Single-header accessors that take the name are tried first, then the headers collection
        // and its getters.
        Object value = first(response, HEADER_METHODS, name);
        if (value == null) {
            value = first(first(response, HEADERS_METHODS), HEADER_VALUE_METHODS, name);
        }
        value = unwrap(value);
        // Values that are still not strings, such as header objects, are read through getValue.
        if (value != null && !(value instanceof String)) {
            value = invoke(value, "getValue");
        }
        return value == null ? null : value.toString();
    }

    /**
     * The content of an Optional, or the first element of a list.
     */
    private static Object unwrap(Object value) {
        if (value instanceof Optional) {
            return ((Optional<?>) value).orElse(null);
        }
        if (value instanceof List) {
            return ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
        }
        return value;
    }

    public void record(MetricData metricData, Component component, int time, boolean isErroneous) {
        Map<String, Object> httpData = new HashMap<String, Object>(4);
        if (bytesIn >= 0) {
            httpData.put(MetricConstants.HTTP_REQUEST_SIZE, bytesIn);
        }
        if (bytesOut >= 0) {
            httpData.put(MetricConstants.HTTP_BYTES_WRITTEN, bytesOut);
        }
        if (statusCode >= 0) {
            httpData.put(MetricConstants.HTTP_RESPONSE_CODE, statusCode);
        }
        // The callee's instance_id is passed on as a string, or null when there is no DT data.
        Object instanceId = dtData == null ? null : dtData.get("instance_id");
        ((ComponentMetric) metricData).recordComponentData(component, address, instanceId == null ? null : instanceId.toString(), time, isErroneous, httpData);
    }

    public Map<String, Object> putEntry(Map<String, Object> entry) {
        if (address != null) {
            // The address comes from setUrl, which always gives it a port.
            entry.put(MetricConstants.METRIC_JSON_COMPONENT_HOST, InetAddressUtil.getHostName(address));
            entry.put(MetricConstants.METRIC_JSON_COMPONENT_PORT, InetAddressUtil.getPort(address));
        }
        entry.put(MetricConstants.EXACT_URL, url);
        if (method != null) {
            entry.put(MetricConstants.HTTP_METHOD_NAME, method);
        }
        if (statusCode >= 0) {
            entry.put(MetricConstants.HTTP_RESPONSE_CODE, statusCode);
        }
        if (dtData != null) {
            entry.put(MetricConstants.DISTRIBUTED_TRACE_DATA, dtData);
        }
        return entry;
    }

    /**
     * host:port and path, e.g. "localhost:8080/orders".
     */
    public String getName() {
        // Without an address the name is only the path, e.g. "/orders".
        return address == null ? path : address + path;
    }

    public String getServerAddress() {
        return address;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, Object> getDTdata() {
        return dtData;
    }

    /**
     * The result of the first public method of these names whose parameters take the arguments (only
     * the first argument's type is checked); null when there is none or it fails.
     */
    public static Object first(Object target, String[] names, Object... args) {
        if (target == null) {
            return null;
        }
        // getMethods returns only public methods, inherited ones included.
        Method[] methods = target.getClass().getMethods();
        // The outer loop runs over names, so priority follows the names array, not the order of
        // the class's methods.
        for (String name : names) {
            for (Method m : methods) {
                Class<?>[] types = m.getParameterTypes();
                // The first method whose name and argument count match is invoked, and its result
                // is returned even when it fails; later names are not tried after that.
                if (m.getName().equals(name) && types.length == args.length && (args.length == 0 || types[0].isInstance(args[0]))) {
                    try {
                        if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                            // A public method declared in a non-public class cannot be invoked
                            // reflectively unless it is made accessible first.
                            m.setAccessible(true);
                        }
                        return m.invoke(target, args);
                    } catch (Throwable th) {
                        JavaAgent.logger.debug("[HttpClient] {}.{} failed: {}", target.getClass().getName(), name, th.toString());
                        return null;
                    }
                }
            }
        }
        return null;
    }

    public static Object invoke(Object target, String name, Object... args) {
        return first(target, new String[]{name}, args);
    }
}

/*
 * Converts one Tracker into the flat record written for a span. The constructor reads timing,
 * signature, component and parent link from the tracker. It then fills the external-call,
 * database, distributed-tracing and error fields according to the tracker's type. getDataInMap
 * builds an insertion-ordered map of the short ARTConstants keys and strips null values before
 * writeJSONString or toString outputs it. Logged-error details are applied after the generic error
 * cause, so they take precedence when both exist.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.tracing.StackTrace;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.apminsight.agent.trackers.loggers.LoggedErrorTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpanInfo implements ARTConstants, JSONStreamAware {

    private String spanId;

    private String parentSpanId;

    /**
     * Boxed, but the constructor always sets it from an instanceof result, so the ar key is always
     * present as true or false.
     */
    private Boolean isAsyncCaller;

    private long starttime;

    private long endtime;

    private String signature;

    private String componentName;

    /**
     * Stored as 0 or 1 rather than as a boolean, the same way as isExternal.
     */
    private int isError;

    private StackTrace stacktrace;

    private List<ExceptionInfo> exceptionInfo;

    private int isExternal;

    private String externalHost;

    private int externalPort;

    private Map dtData;

    /**
     * Starts as an empty string rather than null, so the qs key is always written, even for spans
     * that are not database calls.
     */
    private String dbQuery = "";

    /**
     * Supplied by the caller and only recorded under mo. This class does not compute any ordering.
     */
    private int methodOrder;

    public SpanInfo(Tracker tracker, int methodOrder) {
        this.spanId = tracker.getSpanID();
        this.parentSpanId = tracker.getParentSpanID();
        this.isAsyncCaller = tracker instanceof CallerAsyncRootTracker;
        this.starttime = tracker.getStartTime();
        // The end time is derived: a start of 1000 plus a duration of 250 gives 1250, in whatever
        // unit the tracker reports.
        this.endtime = starttime + tracker.getDuration();
        this.signature = tracker.getTrackerSignature();

        this.methodOrder = methodOrder;

        Component component = tracker.getPointcutProperties().getComponent();

        this.componentName = component.toString();
        this.isExternal = component.isExternal() ? 1 : 0;

        // Host, port, query and distributed-tracing data are gathered only for components flagged
        // as external. A DatabaseTracker or HTTP client tracker on a non-external component
        // contributes none of them.
        if (this.isExternal == 1) {
            if (tracker instanceof IExternalTracker) {
                String address = ((IExternalTracker) tracker).getServerAddress();
                // The address is standardised once, and both the port and the host are then taken
                // from that same standardised form.
                address = InetAddressUtil.standardizeServerAddress(address);
                this.externalPort = InetAddressUtil.getPort(address);
                this.externalHost = InetAddressUtil.getHostName(address);
            }
            if (tracker instanceof DatabaseTracker) {
                for (String query : ((DatabaseTracker) tracker).getQueries()) {
                    // Each query is followed by a semicolon, so ["select 1", "select 2"] becomes
                    // "select 1;select 2;".
                    dbQuery += query + ";";
                }
                // This call-site stack is overwritten below if the tracker also has an error cause
                // or a logged error.
                if (((DatabaseTracker) tracker).getStackTraceElement() != null) {
                    this.stacktrace = new StackTrace(((DatabaseTracker) tracker).getStackTraceElement());
                }
            } else if (tracker instanceof IHttpClientTracker) {
                this.dtData = ((IHttpClientTracker) tracker).getDTdata();
            }

        }

        if (tracker.getErrorCause() != null) {
            this.isError = 1;
            this.exceptionInfo = new ArrayList<>();
            // The error time is the span's end time, and the list holds exactly one entry.
            this.exceptionInfo.add(new ExceptionInfo(endtime, tracker.getErrorCause()));
            // The error's own stack replaces any database call-site stack set above.
            this.stacktrace = new StackTrace(tracker.getErrorCause().getStackTrace());
        } else {
            this.isError = 0;
        }

        // A non-null ErrorThrowable replaces the error flag, the exception list and the stack
        // trace set from the generic cause. A null ErrorThrowable leaves the earlier values
        // untouched.
        if (tracker instanceof LoggedErrorTracker) {
            LoggedErrorTracker loggedErrorTracker = (LoggedErrorTracker) tracker;
            if (loggedErrorTracker.getErrorThrowable() != null) {
                this.isError = 1;
                this.exceptionInfo = new ArrayList<>();
                this.exceptionInfo.add(new ExceptionInfo(endtime, loggedErrorTracker.getErrorThrowable()));
                // ErrorThrowable already provides a StackTrace, so unlike the Throwable path
                // nothing is wrapped here.
                this.stacktrace = loggedErrorTracker.getErrorThrowable().getStackTrace();
            }
        }
    }

    private Map getDataInMap(){
        Map<String, Object> mapData = new LinkedHashMap<>();
        mapData.put(SPAN_ID, spanId);
        mapData.put(PARENT_SPAN_ID, parentSpanId);
        mapData.put(IS_ASYNC_TRACKER, isAsyncCaller);
        mapData.put(METHOD_START_TIME, starttime);
        mapData.put(METHOD_END_TIME, endtime);
        mapData.put(METHOD_NAME, signature);
        mapData.put(COMPONENT_NAME, componentName);
        // Every span is written with priority 1.
        mapData.put(PRIORITY, 1);
        mapData.put(METHOD_ORDER, methodOrder);
        mapData.put(IS_EXTERNAL, isExternal);
        // A port of 0 or less, including the default for non-external spans, leaves the pn key out
        // entirely.
        if(externalPort > 0) {
            mapData.put(EXT_CALL_PORT, externalPort);
        }
        mapData.put(EXT_CALL_HOST, externalHost);
        mapData.put(DISTRIBUTED_TRACING, dtData);
        mapData.put(IS_ERROR, isError);
        mapData.put(STACKTRACE, stacktrace);
        mapData.put(EXCEPTION_INFO, exceptionInfo);
        mapData.put(QUERY, dbQuery);

        // Null values are removed only after every put, so a missing host, DT data, stack trace or
        // exception list produces no key at all. The LinkedHashMap keeps the remaining keys in the
        // order they were put.
        mapData.entrySet().removeIf(entry -> entry.getValue() == null);

        return mapData;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getDataInMap(), out);
    }

    public String toString() {
        return getDataInMap().toString();
    }
}

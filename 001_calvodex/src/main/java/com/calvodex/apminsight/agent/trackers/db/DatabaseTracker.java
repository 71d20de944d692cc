package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ARTConstants;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.StackTrace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A call to a database, cache or search server: its queries (or commands), the server's
 * host:port, the database name, and the stack of a call that reaches the SQL stack trace threshold.
 * It counts for its component at that address.
 */
public class DatabaseTracker extends DefaultTracker implements IExternalTracker {

    /**
     * String and number literals, replaced by "?" when queries are parametrized; "t1" and "$1" stay.
     */
    private static final Pattern QUERY_LITERALS = Pattern.compile("'(?:[^']|'')*'|(?<![\\w$])\\d+(?:\\.\\d+)?");

    /**
     * A query's operation (its first word) and the table named after FROM, INTO, UPDATE or TABLE
     * (and IF EXISTS or IF NOT EXISTS).
     */
    private static final Pattern OPERATION_AND_TABLE = Pattern.compile("\\W*(?=(\\w+))(?:.*?\\b(?:from|into|update|table)\\s+(?:if\\s+(?:not\\s+)?exists\\s+)?([\\w$.`\"\\[\\]]+))?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern NUMBERED_NAME_PART = Pattern.compile(MetricConstants.DB_OPN_NORMALIZE_REGEX);

    private final List<String> queries = new ArrayList<String>(1);

    protected String address;

    protected String databaseName;

    private StackTraceElement[] stackTrace;

    public DatabaseTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    /**
     * A call known by its query or command and its server's address (null when not captured).
     */
    public DatabaseTracker(PointcutProperties pointcutProperties, String query, String address) {
        super(pointcutProperties, null, null);
        addQuery(query);
        this.address = canCaptureHost() ? address : null;
    }

    protected void addQuery(String query) {
        query = toTracedQuery(query);
        if (query != null) {
            queries.add(query);
        }
    }

    public Iterable<String> getQueries() {
        return queries;
    }

    public StackTraceElement[] getStackTraceElement() {
        return stackTrace;
    }

    public String getServerAddress() {
        return address;
    }

    @Override
    protected void quit() {
        super.quit();
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (getDuration() >= seqSpace.getConfig().getSqlTraceThreshold()) {
            stackTrace = Thread.currentThread().getStackTrace();
            seqSpace.setRecentDelayedSql(this);
        }
    }


    @Override
    public Map<String, Object> getEntryMetric() {
        Map<String, Object> entry = putEntryDetails(super.getEntryMetric(), queries, address);
        if (databaseName != null) {
            entry.put(ARTConstants.DB_NAME, databaseName);
        }
        if (stackTrace != null) {
            entry.put(MetricConstants.STACKTRACE, new StackTrace(stackTrace));
        }
        return entry;
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        String name = getDbMetricName();
        if (name != null) {
            recordIn(getDbMetric(seqHeader.getContextName(), name));
        }
        return super.generateMetric(seqHeader, childDuration, metricData);
    }

    /**
     * Adds this call (its time, and whether it failed) to a db metric.
     */
    public void recordIn(ResponseTimeMetric metric) {
        if (isErroneous()) {
            metric.recordErroneousData(getDuration());
        } else {
            metric.recordData(getDuration());
        }
    }

    /**
     * Besides its component, a call counts in the db metric of its operation, table and database,
     * e.g. "db/select/orders/shop" ("all" for an operation or table not known, numbered parts of a
     * table name such as "_2024" as "_*"); a preparation runs no operation (null).
     */
    public String getDbMetricName() {
        if (this instanceof PrepareStatementTracker) {
            return null;
        }
        Matcher query = queries.isEmpty() ? null : OPERATION_AND_TABLE.matcher(queries.get(0));
        boolean parsed = query != null && query.lookingAt();
        String table = parsed && query.group(2) != null ? NUMBERED_NAME_PART.matcher(query.group(2)).replaceAll("_*") : MetricConstants.ALL_DB_TABLES;
        return MetricConstants.DB + MetricConstants.SPLITTER + (parsed ? query.group(1).toLowerCase() : MetricConstants.ALL_DB_OPERATIONS) + MetricConstants.SPLITTER
                + table + MetricConstants.SPLITTER + (databaseName == null ? MetricConstants.DUMMY_DB : databaseName);
    }

    public static ResponseTimeMetric getDbMetric(String contextName, String name) {
        return (ResponseTimeMetric) MetricStoreController.getMetricStore().getMetric(contextName, MetricConstants.DB_METRIC_NAMESPACE, name, MetricType.RESPONSETIME, false).getMetricData();
    }

    /**
     * Adds the queries (joined by ';') and the server's host and port to a trace entry.
     */
    static Map<String, Object> putEntryDetails(Map<String, Object> entry, List<String> queries, String address) {
        if (!queries.isEmpty()) {
            StringBuilder joined = new StringBuilder();
            for (String query : queries) {
                joined.append(joined.length() > 0 ? ";" : "").append(query);
            }
            entry.put(MetricConstants.SQL_QUERY, joined.toString());
        }
        if (address != null) {
            entry.put(MetricConstants.METRIC_JSON_COMPONENT_HOST, InetAddressUtil.getHostName(address));
            entry.put(MetricConstants.METRIC_JSON_COMPONENT_PORT, InetAddressUtil.getPort(address));
        }
        return entry;
    }

    /**
     * The query as the settings keep it: literals replaced when parametrizing, cut to the maximum
     * length; null for an empty query.
     */
    static String toTracedQuery(String query) {
        if (StringUtils.isEmptyString(query)) {
            return null;
        }
        ApplicationConfig config = SequenceSpace.SEQUENCE_BOOK.get().getConfig();
        if (config.shouldRemoveQueryLiterals()) {
            query = QUERY_LITERALS.matcher(query).replaceAll("?");
        }
        return StringUtils.truncateString(query, config.getMaxDbQueryLength());
    }

    public static boolean canCaptureHost() {
        return JavaAgent.getInstance().getAgentConfig().canCaptureHostDetailsForExtCalls();
    }

    /**
     * Calls a public no-argument method of the client library's object; null when that fails.
     */
    public static Object invoke(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                method.setAccessible(true);
            }
            return method.invoke(target);
        } catch (Throwable th) {
            JavaAgent.logger.debug("[DatabaseTracker] {}.{} failed: {}", target.getClass().getName(), methodName, th.toString());
            return null;
        }
    }

    /**
     * The value of a field declared by the object's class or one of its super classes; null when
     * there is none.
     */
    public static Object field(Object target, String name) {
        for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // declared higher up, if at all
            } catch (Throwable th) {
                return null;
            }
        }
        return null;
    }

    /**
     * "host:port" of a socket address.
     */
    public static String toAddress(Object socketAddress) {
        if (socketAddress instanceof InetSocketAddress) {
            return ((InetSocketAddress) socketAddress).getHostString() + ":" + ((InetSocketAddress) socketAddress).getPort();
        }
        return socketAddress == null ? null : InetAddressUtil.standardizeServerAddress(socketAddress.toString());
    }
}

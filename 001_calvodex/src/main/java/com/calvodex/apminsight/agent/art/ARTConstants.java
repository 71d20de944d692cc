/*
 * Defines the string keys that the payload classes in this package use as JSON field names, plus a
 * small enum. Interface fields are implicitly public static final, so each key is a compile-time
 * constant. The classes implement this interface so they can refer to the keys without
 * qualification. APM, DATA and APPLICATION_INFO together with a section key form the shared
 * envelope {apm: {data: true, application_info: ..., section: {...}}}. The short two- and
 * three-letter keys name per-span fields.
 */
package com.calvodex.apminsight.agent.art;

/**
 * Any rename of a value here changes the wire format of every class that writes that key. Those
 * classes do not translate the keys in any way.
 */
public interface ARTConstants {

    /**
     * DependenciesInfo, JVMInfo and MemoryLeakInfo put their payload under this key, inside a
     * section map that also carries data=true.
     */
    public String VALUE                          = "value";
    public String CONNECT_INFO                   = "connect_info";
    public String MISC_INFO                      = "misc_info";
    public String STATUS_TXN_NAME                = "txn.name";
    public String FORCE_CONNECT                  = "force.connect.request";
    public String APPLICATION_CONFIG             = "application_config";
    public String ASYNC                          = "async";
    public String TRANSACTION_TYPE               = "transaction_type";
    public String DISTRIBUTED_TRACE_COUNT        = "dt_count";
    public String TXN_RESP_CODE                  = "httpcode";
    public String BYTES_IN                       = "bytes_in";
    public String BYTES_OUT                      = "bytes_out";
    public String TXN_THREAD_ID                  = "thread_id";
    public String TXN_START_TIME                 = "s_time";
    public String TXN_END_TIME                   = "e_time";
    public String TXN_CPU_TIME                   = "cputime";
    public String MEMORY_ALLOCATION              = "memalloc";
    public String HTTP_HOST                      = "http_host";
    public String HTTP_METHOD                    = "http_method_name";
    public String HTTP_QUERY_STR                 = "http_query_str";
    public String TRACE_ID                       = "trace_id";
    public String SESSION_ID                     = "session_id";
    public String TXN_NAME                       = "t_name";
    public String NORMALISED_TXN_NAME            = "normalised_tname";
    public String THREAD_NAME                    = "thread_name";
    public String CUSTOM_PARAMS                  = "custom_params";
    public String HTTP_HEADERS                   = "http_headers";
    public String HTTP_INPUT_PARAMS              = "http_input_params";
    public String BG_INPUT_PARAMS                = "bckgrnd_input_params";
    public String ORIGIN                         = "origin";
    public String APP_PARAMS_INFO                = "app_parameters";
    public String APP_PARAM_SUM                  = "sum";
    public String APP_PARAM_AVG                  = "average";
    /**
     * SpanInfo.getDataInMap writes most keys from here through METHOD_ORDER. IS_FAULT and DB_NAME
     * are not among the keys it puts. Changing one of these values alters the span JSON.
     */
    public String IS_ASYNC_TRACKER               = "ar";
    public String IS_EXTERNAL                    = "ex";
    public String IS_FAULT                       = "if";
    public String IS_ERROR                       = "ie";
    /**
     * SpanInfo writes EXT_CALL_PORT only for a positive port. EXT_CALL_HOST is dropped when the
     * host is null.
     */
    public String EXT_CALL_PORT                  = "pn";
    public String EXT_CALL_HOST                  = "hn";
    /**
     * SpanInfo stores these as raw longs: the end time is the start time plus the tracker's
     * duration.
     */
    public String METHOD_START_TIME              = "st";
    public String METHOD_END_TIME                = "et";
    public String METHOD_NAME                    = "fn";
    public String COMPONENT_NAME                 = "cn";
    public String SPAN_ID                        = "si";
    public String PARENT_SPAN_ID                 = "psi";
    public String QUERY                          = "qs";
    public String DB_NAME                        = "dn";
    public String DISTRIBUTED_TRACING            = "dt";
    public String STACKTRACE                     = "mst";
    public String EXCEPTION_INFO                 = "ei";
    public String PRIORITY                       = "pr";
    public String METHOD_ORDER                   = "mo";
    public String LINE_NUMBER                    = "linenumber";
    /**
     * ExceptionInfo fills exactly three keys per error: ERROR_TIME, ERROR_CLASS and ERROR_STR.
     * Neither of its constructors uses ERROR_FILENAME or ERROR_LEVEL.
     */
    public String ERROR_TIME                     = "time";
    public String ERROR_CLASS                    = "err_clz";
    public String ERROR_FILENAME                 = "filename";
    public String ERROR_LEVEL                    = "level";
    public String ERROR_STR                      = "str";
    /**
     * APM is the single top-level key of every envelope built here. DATA is set to true both at
     * envelope level and inside most section maps.
     */
    public String APM                            = "apm";
    public String DATA                           = "data";
    public String APPLICATION_TYPE               = "application_type";
    public String APPLICATION_NAME               = "application_name";
    public String INSTANCE_ID                    = "instance_id";
    /**
     * Every envelope puts an ApplicationInfo under APPLICATION_INFO. ARTData nests span_info
     * inside method_info and puts transaction data under transaction_info.
     */
    public String APPLICATION_INFO               = "application_info";
    public String TXN_INFO                       = "transaction_info";
    public String METHOD_INFO                    = "method_info";
    public String SPAN_INFO                      = "span_info";
    /**
     * JVM_INFO, MEMLEAK and DEPENDENCIES_INFO are the section keys for JVMInfo, MemoryLeakInfo and
     * DependenciesInfo.
     */
    public String JVM_INFO                       = "jvm";
    public String THREAD_PROFILER_V2             = "thread_profiler_v2";
    public String THREAD_DUMPS                   = "thread_dumps";
    public String ACTION_ID                      = "action_id";
    public String MEMLEAK                        = "memleak";
    public String AGENT_UPDATE_INFO              = "agent_update_info";
    public String DEPENDENCIES_INFO              = "dependencies";
    /**
     * A nested enum in an interface is implicitly public and static. It can therefore be used as
     * ARTConstants.SpanType from anywhere.
     */
    enum SpanType {
        ALL, EXT, ROOT
    }
}

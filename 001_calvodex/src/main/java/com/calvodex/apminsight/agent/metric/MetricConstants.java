/*
 * Holds the shared JSON keys, name fragments and numeric limits used by the agent's metric code.
 * As interface fields they are implicitly public static final, and the metric classes pull them in
 * with a static import. Most strings are short keys written into serialized metric maps, such as
 * the component entry keys and HTTP client keys that ComponentMetric reads and writes. A few
 * values repeat, such as "all" and "time", so those constants cannot be told apart by value.
 */
package com.calvodex.apminsight.agent.metric;

public interface MetricConstants {

	int WEB_TXNS_LIMIT = 350;
	int DB_OPS_LIMIT = 500;
	int COMP_LIMIT = 200;
	int EXE_LIMIT = 450;
	
	String APDEX = "apdex";				
	String APDEX_EXCLUDED = "apdex_excluded";
	String BACKGROUND = "bckgrnd";		
	String TIME = "time";
	String DB = "db";
	String EXC = "exc";
	String JVM = "jvm";
	
	String HTTP_TRANSACTION = "transaction/http/";
	String BG_TXN = "transaction/bckgrnd/";
	String HTTP = "http";
	String SPLITTER = "/";
	
	
	//Db metrics constants
	
	String ALL_DB_OPERATIONS = "all";
	/**
	 * ALL_DB_OPERATIONS, ALL_DB_TABLES and ALL_CONTEXTS all hold the same value, so code comparing
	 * by value cannot tell which one was meant.
	 */
	String ALL_DB_TABLES = "all";
	String ALL_CONTEXTS = "all";
	String DB_METRIC_NAMESPACE = "";
	/**
	 * Matches a segment that is not at the start of the string, made of the listed characters with
	 * at least one digit, and followed by the next slash or the end; in "/orders/123/items" it
	 * matches "/123", while "/orders" has no digit and is not matched.
	 */
	String TXN_NORMALIZE_REGEX = "(?<!^)(\\/)[a-zA-Z$_+!*(),%-]*[0-9]+[a-zA-Z0-9$_+!*(),%-]*(?=(\\/|\\z))";
	/**
	 * Works like the path pattern but on underscore-separated tokens of letters, digits and @, and
	 * may also stop before a closing backtick at the end; in "select_user42_x" it matches
	 * "_user42".
	 */
	String DB_OPN_NORMALIZE_REGEX = "(?<!^)(_)[a-zA-Z@]*[0-9]+[a-zA-Z0-9@]*(?=(\\_|\\z|`\\z))";
	String DUMMY_DB = "dummy-db";
	
	// custom metrics constants
	String I_METRIC_NAMESPACE = "";

	//Others
	String OVERFLOW="0verf10w";
	String ERROR_STACKTRACE = "err_st";
	String SEQUENCE_NAME = "t_name";
	String EXACT_URL = "exact_url";
	String START_TIME = "s_time";
	String RESPONSE_TIME = "r_time";
	String THREAD_NAME = "thread_name";
	String THREAD_ID = "thread_id";
	String LOG_INFO = "loginfo";
	String LOG_INFO_LOG_TIME = "time";
	String LOG_INFO_LOG_LEVEL = "level";
	String LOG_INFO_LOG_STRING = "str";
	String LOG_INFO_LOG_THROWABLE_NAME = "err_clz";
	String LOG_INFO_LOG_STACKTRACE = "st";
	String EXTERNAL_COMPONENTS_COUNT="ext_components"; 
	String INTERNAL_COMPONENTS_COUNT="int_components";
	String COMPONENT_SUCCESS = "success";
	String COMPONENT_FAILED = "fail";
	String TRACE_REASON = "trace_reason";
	String MEMORY_ALLOCATED = "memalloc";
	String TRACKER_DROP_THRESHOLD = "drop_threshold";
	String CUSTOM_PARAMETERS = "custom_params";
	
	//TrackerEntryMetric
	String EXCEPTION_STACKTRACE = "exception_st";
	String SQL_QUERY = "query";
	String ROWS_COUNT = "rows";
	String STACKTRACE = "stacktrace";
	String DB_OPERATION = "db_opn";
	String HTTP_METHOD_NAME = "http_method_name";
	String HTTP_QUERY_STRING = "http_query_str";
	String HTTP_INPUT_PARAMS = "http_input_params";
	String HTTP_HEADERS = "http_headers";
	String HTTP_RESPONSE_HEADERS = "http_resp_headers"; 
	String EXT_REQ_HEADER = "req_header";
	String EXT_RES_HEADER = "res_header";
	/**
	 * ComponentInfo.setHttpClientData reads this key as an Integer response code, and
	 * getHttpClientData writes the per-code count map back under it.
	 */
	String HTTP_RESPONSE_CODE = "httpcode";
	/**
	 * Output keys for the [min, max, total, count] byte lists built by
	 * ComponentInfo.getHttpClientData.
	 */
	String HTTP_BYTES_IN = "bytes_in";
	String HTTP_BYTES_OUT = "bytes_out";
	/**
	 * Input keys read by ComponentInfo.setHttpClientData, each expected as a Long byte size;
	 * hbytesin feeds the bytes_in totals and hbytes feeds the bytes_out totals.
	 */
	String HTTP_BYTES_WRITTEN = "hbytes";
	String HTTP_REQUEST_SIZE = "hbytesin";
	String ERROR_TXN_RESPONSE_TIME = "error_rt";
	
	String DISTRIBUTED_TRACE_DATA = "dtdata";
	String DISTRIBUTED_TRACE_COUNT = "dt_count";
	
	
	//ComponentMetric
	String IS_BUSINESS_TRANSACTION = "isBTxn";
	
	//MetricJson
	String METRIC_JSON_COMPONENT_NAMES = "cnames";
	String METRIC_JSON_COMPONENT_WAGES = "cwages";
	String METRIC_JSON_LOG_KEY = "logmetric";
	String CPU_TIME = "cputime";
	String METRIC_LOG_WARN_COUNT_KEY = "warning";
	String METRIC_LOG_FATAL_COUNT_KEY = "fatal";
	
	/**
	 * Keys of each component entry written by ComponentMetric.getComponentMetricDataInMap.
	 */
	String METRIC_JSON_COMPONENTS = "components";
	String METRIC_JSON_COMPONENT_NAME = "name";
	String METRIC_JSON_COMPONENT_TIME = "rt";
	String METRIC_JSON_COMPONENT_COUNT = "ct";
	String METRIC_JSON_COMPONENT_ERROR = "error";
	String METRIC_JSON_COMPONENT_ISEXTERNAL = "isExt";
	String METRIC_JSON_COMPONENT_IP = "ip";
	String METRIC_JSON_COMPONENT_HOST = "host";
	String METRIC_JSON_COMPONENT_PORT = "port";
	String METRIC_JSON_COMPONENT_INSTANCEID = "instance.id";
	
	String METRIC_JSON_JVM_META_DATA = "meta";
	String METRIC_JSON_JVM_RAW_DATA = "raw";
	String METRIC_JSON_JVM_MEMORY_POOLS = "mp";
	String METRIC_JSON_JVM_GARBAGE_COLLECTORS = "gc";
	String METRIC_JSON_JVM_DEADLOCKED_THREADS = "dt";
	
	String MP_SURVIVOR = "Survivor Space";
	String MP_EDEN = "Eden Space";
	String MP_TENURED = "Tenured Gen";
	String MP_CODE_CACHE = "Code Cache";
	String MP_PERM_GEN = "Perm Gen";
	String MP_PERM_GEN_RO = "Perm Gen [shared-ro]";
	String MP_PERM_GEN_RW = "Perm Gen [shared-rw]";
	String MP_OLD_GEN = "Old Gen";
	
	// JVMTopProfilerMetric constants
	String TP_THREAD_ID = "threadID";
	String TP_CURRENT_METHOD = "currMethod";
	String TP_METHOD = "method";
	String TP_METHOD_COUNT = "count";
	String TP_PROFILE_TREE = "pTree";
	String TP_STACK_ELEMENT = "se";
	String TP_CALL_COUNT = "cpc";
	String TP_LINE_NUMBERS = "line";
	String TP_CHILD_NODE = "child";
	
	String TP_TOP_N = "top_n";
	String TP_TOP_N_DATA = "data";
	String TP_THREAD_NAME = "name";
	String TP_THREAD_STATE = "state";
	String TP_IS_HIGH_CPU = "isHighCPU";
	String TP_IS_HIGH_MEMORY = "isHighMemory"; 
	// App Parameter Metric constants
	
	String AP_METRIC_NAMESPACE = "appparam";
	/**
	 * AppParamMetric.recordData compares its type argument with these two values to choose a
	 * running sum or an average.
	 */
	String AP_METRIC_NAME_SUM = "sum";
	String AP_METRIC_NAME_AVERAGE = "average";
	String DEP_VENDOR = "vendor";
	String DEP_PRODUCT = "product";
	String DEP_VERSION = "version";
	String DEP_FILEPATH = "path";
	String DEP_PURL = "purl";
}

/*
 * Gathers the constants for the agent service code: relative download and checksum paths, request
 * type names such as the thread profiler payload name, configuration property keys, response and
 * collector field names, header names and a few defaults. Every field is implicitly public static
 * final because it is declared in an interface. Classes refer to a field by its name or implement
 * the interface to use the bare names.
 */
package com.calvodex.apminsight.agent.service;

public interface AgentServiceConstants {
	/**
	 * Both download paths are relative and begin with a slash, so they form a full URL once joined
	 * to a server base.
	 */
	String SHA256_CHECKSUM_URL = "/apminsight/checksum/apminsight-javaagent.zip.sha256";
	String AGENT_DOWNLOAD_URL = "/apminsight/agents/apminsight-javaagent.zip";
	/**
	 * Starts and ends with a slash, unlike the request names below it, which carry no slashes at
	 * all.
	 */
	String ARH   = "/arh/";
	String CONNECT = "connect";
	String DATA = "data";
	String TRACE = "trace";
	String THREAD_PROFILER="thread_profiler";
	/**
	 * ThreadProfiler sends its finished profile under this V2 name, not under THREAD_PROFILER.
	 */
	String THREAD_PROFILER_V2="thread_profiler_v2";
	String MEMORY_LEAKS="memory_leak_data";
	String DEPENDENCIES="dependencies";
	String SPAN_DATA = "span_data";
	String DOWNLOAD_UPDATE = "downloadupdate";
	String UPGRADE_STATUS_CODE = "status-code";
	String AGENT_TYPE = "type";
	String AGENT_TYPE_JAVA = "Java";
	String UPGRADE_STATUS_MSG = "status-message";
	String AGENT_DOWNLOAD_PATH = "agent.download.path";
	String AGENT_CHECKSUM = "agent.checksum";
	String LICENSE_KEY = "license.key";
	String INSTANCE_ID = "instance_id";
	String APPLICATION_TYPE = "application.type";
	String APPLICATION_NAME = "application.name";
	String HOSTNAME = "hostname";
	String FQDN = "fqdn";
	String PORT = "port";
	/**
	 * These are fallback values for the application name and port; the port is an int, unlike the
	 * string keys around it.
	 */
	String DEFAULT_APPNAME = "My Application";
	int DEFAULT_PORT = 8080;
	String RESULT = "result";
	String RESPONSE_CODE = "response-code";
	String AGENT_VERSION = "agent.version";
	String AGENT_VERSION_INFO = "agent.version.info";
	String CONFIG_INFO = "config_info";
	String AGENT_UPDATE_AVAILABLE = "agent_update_available";
	String AGENT_UPDATE_SCHEDULETIME = "scheduledtime";
	String CANCEL_AGENT_UPDATE = "agent_update_cancelled";
	String AGENT_DOWNLOAD_URL_STRING = "download_url";
	String AGENT_CHECKSUM_URL_STRING = "checksum_url";
	String AGENT_SPECIFIC_INFO = "agent_specific_info";
	String AGENT_INFO = "agent_info";
	/**
	 * Header names keep their exact spelling and case; the lowercase dotted entries next to them
	 * are separate keys with different values.
	 */
	String RUM_APPKEY_HEADER="X-SITE24X7-RUM-APPKEY";
	String RUM_APPKEY ="rum.app.keys";

	String RUM_TRACEID_HEADER="X-SITE24X7-RUM-TRACEID";
	String TRACEID ="trace_id";
	String SYNTHETIC_KEY = "Site24x7SyntheticKey";
	String RUM_AUTO_INJECTION = "rum.autoinjection";
	String THREAD_PROFILE_DURATION="thread.profile.duration";
	String TP_TOP_N_VALUE="n_value";
	String CONF_FILE_LAST_MODIFIED_TIME = "last.modified.time";
        String CUSTOM_INSTRUMENTATION = "custom.instrumentation";
        String TRANSACTION_SPECIFIC_CONFIG="transaction_specific_config";
	String KEY_TRANSACTIONS = "transactions";
	/**
	 * This holds the same string as CONFIG_INFO, so both names read the same field.
	 */
	String KEY_TRANSACTION_CONFIG="config_info";
	String ENABLE_IIS_AGENT = "enable_iis_agent";
	String ENABLE_SERVER_AGENT = "enable_server_agent";
        String HOST_TYPE = "host.type";
        String APP_TYPE_JAVA = "JAVA";
        String APP_TYPE_DESKTOP = "JAVA_DESKTOP";
        /**
         * A readable message rather than a lookup key.
         */
        String DC_FILE_WRITE ="Data/Trace Written to File";
		String S247_CLUSTER_NAME_HEADER = "s247cn";
	String S247_CLUSTER_NAME_FROM_COLLECTOR = "s247_cluster_name";
        String GENERATE_THREAD_DUMP = "generate.thread.dump";
        String THREAD_DUMP = "thread_dump";
        String ACTION_ID  = "action.id";
        String IS_SUCCESSFUL = "isSuccessful";
        String REASON = "reason";
	/**
	 * Default timeouts in seconds: 10 for the connect timeout and 30 for the socket timeout.
	 */
	int CONNECT_TIMEOUT_IN_SECONDS_DV=10;
        int SOCKET_TIMEOUT_IN_SECONDS_DV=30;
        String MEMLEAK_PROFILING_START="memleak.profiling.start";
	String MEMLEAK_SAMPLING_INTERVAL="memleak.sampling.interval";
	String MEMLEAK_PROFILING_DURATION="memleak.profiling.duration";
	String MEMLEAK_USER_ACTION="memleak.user.action";
	String MEMLEAK_PROFILING_STOP ="memleak.profiling.stop";

	String MEMLEAK_ACTION_CAPTURE_DURATION = "memleak.action.capture.duration";
	String MEMLEAK_ACTION_TYPE = "memleak.action.type";
	String MEMLEAK_ACTION_ID = "memleak.action.id";
	String MEMLEAK_OBJECT_ID = "memleak.object.id";
	String PRIMARY_MID_SERVER = "primaryMidServer";
	String AVBL_MID_SERVERS = "availableMidServers";
	String MID_SERVER_HOST = "host";
	/**
	 * MID_SERVER_PORT has the same value as PORT, so the two keys cannot be told apart by value.
	 */
	String MID_SERVER_PORT = "port";
	String MID_SERVER_PROTOCOL = "protocol";
	String SERVER_MONITOR_KEY = "server.monitor.key";
	String PROCESS_UID = "process.uid";
	String PROCESS_MONITORING_RULE_NAME = "process.monitoring.rule.name";
	String AUTOPROFILER_VERSION = "autoprofiler.version";
	String K8S_OPERATOR_VERSION = "operator.version";
	String PODNAME = "podname";
	String K8S_NODENAME = "k8s.nodename";
}

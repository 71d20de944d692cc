/*
 * Gathers the agent's settings into one concurrent map, filled from apminsight.conf and then from
 * system-property overrides, and derives typed fields from it in reinit. A reload calls
 * updateAgentUserConfig to merge changed keys and updateAdditionalAgentConfig to drop keys deleted
 * from the file, then reinit recomputes the derived fields. The changed flag makes reinit
 * reinitialize the async tracer only after something moved and once a logger exists. The class
 * also manages the instance directory, writes instances.json and the agent_info JSON files there,
 * and reports statistics with the secrets stripped.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.DataCenter;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.communication.MidServerConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.SecurityUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent-wide settings: apminsight.conf of the install directory, overridden by system
 * properties -Dapminsight.&lt;key&gt; (keys that begin with "apminsight." by their own name), later
 * updated by reloads of the file and by the collector's config_info.
 */
public class JavaAgentConfig implements LoggingConstants {

    public boolean agentVerified = false;
    public boolean isKnownDispatcher = false;
    /**
     * Set on every reinit from thread.dump.max.depth (default 50).
     */
    public int threadDumpMaxDepth;

    private final File agentInstallDir;
    private File instanceDir;
    /**
     * ConcurrentHashMap refuses null keys and values. Values are Strings from the file and system
     * properties, or the JSON-typed values merged by updateAgentUserConfig.
     */
    private final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();
    /**
     * Filled only when updateAgentUserConfig receives a map-valued tracker.drop.threshold. Entries
     * accumulate across updates until clearDropThreshold.
     */
    private final Map<String, Integer> dropThresholds = new ConcurrentHashMap<String, Integer>();
    /**
     * Null until setConfigsBeforeConnect finds monitor tags, and null again after
     * removeNonNativeConfigs.
     */
    private Map<String, Object> collectorSyncConf;
    /**
     * The keys apminsight.conf held at its last read; a later read uses them to detect deletions.
     */
    private Set<String> fileKeys = new HashSet<String>();
    private AgentConfigListener configListener;
    /**
     * Starts true, so the first reinit that runs with a logger present initializes the async
     * tracer.
     */
    private boolean changed = true;
    /**
     * Counts the reinit passes that saw a change while a logger existed; reported as
     * settings.updates.
     */
    private int reloadCount;

    private String applicationName;
    /**
     * Copied from applicationName whenever the instance directory is set or renamed.
     */
    private String prevApplicationName;
    private String licenseKey;
    private int agentServerPort = -1;
    private String[] apmHosts;
    private Map<String, String> proxyConfig;
    private MidServerConfig primaryMidServer;
    private MidServerConfig[] midServers;
    /**
     * "host:port:protocol" of the last configured mid server, compared on each reinit to detect a
     * change.
     */
    private String midServerSetting;
    private String charsetEncoding, skipListeningSetting, distributedTracingId;
    private int midServerRefreshInterval, agentPollingInterval, jvmPollingInterval, maxTrackerInSeq, trackerStoreSize,
            componentsPerTxnLimit, maxBgSequenceAnalysisCount, maxCustomMetricStoreSize, maxDBMetricStoreSize,
            maxWebMetricStoreSize, maxBackgroundMetricStoreSize, threadProfilingDuration, threadSamplingInterval,
            profilingStacktraceDepth, smartSamplerMemoryThreshold, smartSamplerCPUThreshold, dataExporterStatusPort,
            dataExporterDataPort, dataExporterDownloadPort;
    private boolean artEnabled, addedByOneAgent, auditMode, autoAppNameDetection, bgSequenceAutoDiscovery,
            contextMonitoring, dataCaching, dataCompression, dataExporter, desktopApp, diagnosticLogging,
            hostLicense, forceStopRumInjection, smartSampling, testByWritingData, threadProfiling, useActualHostname,
            captureHostDetails, identifyTags, rtIncludeAsyncTime;

    /**
     * Reads &lt;agentInstallDir&gt;/apminsight.conf. Logs nothing: the agent's logger is built from
     * these settings (getProperties()) afterwards.
     */
    public JavaAgentConfig(File agentInstallDir) {
        // Stored absolute, so the logs and instances.json carry full paths.
        this.agentInstallDir = agentInstallDir.getAbsoluteFile();
        // The same File object, so JavaAgentService.connect sees the instance dir as not yet set.
        this.instanceDir = this.agentInstallDir;
        File confFile = new File(this.agentInstallDir, "apminsight.conf");
        if (confFile.exists()) {
            Properties props = Utils.getContentAsProps(confFile);
            // The raw cast is needed because Properties is a Map<Object, Object>; file values
            // enter as trimmed-free Strings and are trimmed when read.
            settings.putAll((Map) props);
            // A snapshot of the file's keys, kept so the next reload can tell which keys were
            // removed.
            fileKeys = props.stringPropertyNames();
        }
        // Applied after the file, so -Dapminsight.* values win over the same keys in
        // apminsight.conf.
        settings.putAll(systemOverrides());
        // JavaAgent.logger may still be null here, so reinit neither logs warnings nor initializes
        // the tracer yet.
        reinit();
    }

    public static String getAgentFullVersion() {
        return "7.9.0";
    }

    /**
     * Each matching system property yields two entries. -Dapminsight.application.name=shop sets
     * both "apminsight.application.name" and "application.name" to "shop".
     */
    private static Map<String, Object> systemOverrides() {
        Map<String, Object> overrides = new HashMap<String, Object>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("apminsight.")) {
                overrides.put(name, System.getProperty(name));
                overrides.put(name.substring("apminsight.".length()), System.getProperty(name));
            }
        }
        return overrides;
    }

    /**
     * The settings in force (file values are Strings, the collector's keep their JSON types), for
     * the logger and for new contexts.
     */
    public Properties getProperties() {
        // A snapshot: later changes to settings do not reach the returned Properties.
        Properties props = new Properties();
        props.putAll(settings);
        return props;
    }

    public void initAgentRuntimeConfig(Properties props) {
        // The order matters: merge new values, prune deleted file keys, then derive the fields
        // from the result.
        updateAgentUserConfig(props);
        updateAdditionalAgentConfig(props);
        reinit();
    }

    /**
     * Merges the given keys into the settings, except those set as system properties; each changed
     * key is logged (secrets masked).
     */
    public void updateAgentUserConfig(Map config) {
        // Recomputed on each call, so keys set as system properties keep their -D values whatever
        // a reload or the collector sends.
        Map<String, Object> overrides = systemOverrides();
        for (Object o : config.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = String.valueOf(e.getKey());
            // Null values, unchanged values and system-property keys are skipped without logging
            // or setting changed. equals compares types too, so the String "5" replacing the Long
            // 5 counts as a change.
            if (e.getValue() == null || e.getValue().equals(settings.get(key)) || overrides.containsKey(key)) {
                continue;
            }
            // A map value such as {"jdbc": " 250 "} fills the namespace table with jdbc → 250. A
            // non-integer entry throws NumberFormatException, leaving the keys merged before it in
            // place.
            if (key.equals("tracker.drop.threshold") && e.getValue() instanceof Map) {
                for (Object t : ((Map) e.getValue()).entrySet()) {
                    Map.Entry threshold = (Map.Entry) t;
                    dropThresholds.put(String.valueOf(threshold.getKey()), Integer.valueOf(threshold.getValue().toString().trim()));
                }
            }
            // The whole value, map included, is also stored under the key itself.
            settings.put(key, e.getValue());
            changed = true;
            // Keys ending in license.key or password, such as proxy.auth.password, are logged as
            // "****".
            boolean secret = key.endsWith("license.key") || key.endsWith("password");
            log("Setting {} changed to {}", key, secret ? "****" : e.getValue());
        }
    }

    /**
     * Keys deleted from the file fall back to their defaults.
     */
    public void updateAdditionalAgentConfig(Properties props) {
        // Only keys seen in the previous file read are candidates, so collector-supplied keys are
        // never removed here.
        Map<String, Object> overrides = systemOverrides();
        for (String key : fileKeys) {
            // A key present in neither the new file nor the system properties is removed, and
            // counts as a change only if it was actually in settings.
            if (!props.containsKey(key) && !overrides.containsKey(key) && settings.remove(key) != null) {
                changed = true;
                log("Setting {} removed from the file", key);
            }
        }
        fileKeys = props.stringPropertyNames();
    }

    public void reinit() {
        // A blank or missing application.name keeps the previous name, so a detected name survives
        // reloads.
        String name = str("application.name", null);
        if (!StringUtils.isEmptyString(name)) {
            applicationName = name;
        }
        // The key is decrypted without a secret. If decryption fails, the raw value is used.
        licenseKey = decrypt(str("license.key", null), null);
        charsetEncoding = str("charset.encoding", "UTF-8");
        skipListeningSetting = str("transaction.skip.listening", "");
        // Without distributed.tracing.id, the ID is the hex String.hashCode of the licence key (a
        // hash of 255 gives "ff"), or "" when there is no key.
        distributedTracingId = str("distributed.tracing.id", licenseKey == null ? "" : Integer.toHexString(licenseKey.hashCode()));
        String hosts = str("apm.host", "");
        // Split on commas with surrounding spaces: "a.com , b.com" gives ["a.com", "b.com"]; a
        // blank setting gives null.
        apmHosts = hosts.isEmpty() ? null : hosts.split("\\s*,\\s*");
        String proxyHost = str("proxy.host", "");
        // Reset on each pass, so removing proxy.host turns the proxy off at the next reinit.
        proxyConfig = null;
        if (!proxyHost.isEmpty()) {
            proxyConfig = new HashMap<String, String>();
            proxyConfig.put("proxy.host", proxyHost);
            // The port is normalised through intValue: " 8080 " gives "8080", and a missing port
            // gives "3128".
            proxyConfig.put("proxy.port", String.valueOf(intValue("proxy.port", 3128)));
            proxyConfig.put("proxy.auth.username", str("proxy.auth.username", ""));
            // The proxy password is decrypted with the licence key as its secret; a blank password
            // stays "".
            proxyConfig.put("proxy.auth.password", decrypt(str("proxy.auth.password", ""), licenseKey));
        }
        // The mid server list learnt from the mid server is kept until the configured one changes.
        String midHost = str("midserver.host", "");
        // With host relay and no port or protocol keys, this gives "relay:8080:http"; with no
        // host, ":8080:http".
        String midServer = midHost + ':' + intValue("midserver.port", 8080) + ':' + str("midserver.protocol", "http");
        // The mid server objects are rebuilt only when this string changes, so a list set by
        // updateMidServers survives reloads that leave the configured mid server alone.
        if (!midServer.equals(midServerSetting)) {
            midServerSetting = midServer;
            primaryMidServer = midHost.isEmpty() ? null : new MidServerConfig(midHost, intValue("midserver.port", 8080), str("midserver.protocol", "http"));
            midServers = primaryMidServer == null ? null : new MidServerConfig[]{primaryMidServer};
        }
        midServerRefreshInterval = intValue("midserver.refresh.interval", 5);
        // Both polling intervals are clamped to at least 60 seconds.
        agentPollingInterval = pollingInterval("agent.polling.interval");
        jvmPollingInterval = pollingInterval("jvm.polling.interval");
        maxTrackerInSeq = intValue("transaction.max.trackers", 1000);
        trackerStoreSize = intValue("async.queue.size", 1000);
        componentsPerTxnLimit = intValue("transaction.max.components", 100);
        maxBgSequenceAnalysisCount = intValue("bgtransaction.auto.discovery.max.cycles", 10);
        maxCustomMetricStoreSize = intValue("metricstore.max.custom", 100);
        maxDBMetricStoreSize = intValue("metricstore.max.db", 500);
        maxWebMetricStoreSize = intValue("metricstore.max.web", 500);
        maxBackgroundMetricStoreSize = intValue("metricstore.max.background", 500);
        threadProfilingDuration = intValue("thread.profiling.duration", 300);
        threadSamplingInterval = intValue("thread.profiling.sampling.interval", 60);
        profilingStacktraceDepth = intValue("thread.profiling.stacktrace.depth", 50);
        threadDumpMaxDepth = intValue("thread.dump.max.depth", 50);
        smartSamplerMemoryThreshold = intValue("smart.sampling.memory.threshold", 80);
        smartSamplerCPUThreshold = intValue("smart.sampling.cpu.threshold", 80);
        dataExporterStatusPort = intValue("exporter.status.port", 20021);
        dataExporterDataPort = intValue("exporter.data.port", 20022);
        dataExporterDownloadPort = intValue("exporter.download.port", 20023);
        artEnabled = bool("art.enabled", false);
        addedByOneAgent = bool("added.by.oneagent", false);
        auditMode = bool("audit.mode.enabled", false);
        autoAppNameDetection = bool("application.name.detection", true);
        bgSequenceAutoDiscovery = bool("bgtransaction.auto.discovery", false);
        contextMonitoring = bool("context.monitoring.enabled", false);
        dataCaching = bool("data.caching.enabled", false);
        dataCompression = bool("data.compression.enabled", true);
        dataExporter = bool("exporter.enabled", false);
        desktopApp = bool("desktop.application", false);
        diagnosticLogging = bool("diagnostic.logging.enabled", false);
        hostLicense = bool("hostlicense.apply", false);
        forceStopRumInjection = bool("rum.autoinjection.stop", false);
        smartSampling = bool("smart.sampling.enabled", false);
        testByWritingData = bool("test.write.data", false);
        threadProfiling = bool("thread.profiling.enabled", false);
        useActualHostname = bool("use.actual.hostname", false);
        captureHostDetails = bool("capture.ext.host.details", true);
        identifyTags = bool("tags.detection", true);
        rtIncludeAsyncTime = bool("transaction.rt.include.async", true);
        // Without a logger, changed stays true, so the next reinit that runs with a logger picks
        // up the pending change.
        if (changed && JavaAgent.logger != null) {
            changed = false;
            reloadCount++;
            // The tracer receives the live settings map, not a copy.
            AsyncTracerService.getInstance().init(settings);
        }
    }

    private String str(String key, String defaultValue) {
        Object value = settings.get(key);
        // Values are trimmed; blank and missing values alike give defaultValue.
        return value == null || value.toString().trim().isEmpty() ? defaultValue : value.toString().trim();
    }

    private boolean bool(String key, boolean defaultValue) {
        return toBoolean(settings.get(key), defaultValue);
    }

    private int intValue(String key, int defaultValue) {
        // The float is truncated: "2.9" gives 2. Non-numeric values give defaultValue and are
        // logged once a logger exists.
        return (int) toFloat(key, settings.get(key), defaultValue);
    }

    /**
     * The dispatchers run each minute and act every (interval / 60)th run: a value under 60
     * seconds keeps 60 and is logged.
     */
    private int pollingInterval(String key) {
        // 30 is logged and becomes 60; 120 is kept as it is.
        int seconds = intValue(key, 60);
        if (seconds < 60 && JavaAgent.logger != null) {
            JavaAgent.logger.warn(CONFIG_KEYVALUE_INVALID, key, 60);
        }
        return Math.max(seconds, 60);
    }

    static boolean toBoolean(Object value, boolean defaultValue) {
        // Only "true" in any case parses as true, so "yes" gives false; a blank value gives
        // defaultValue.
        return value == null || value.toString().trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * A value that is not a number keeps the default and is logged.
     */
    static float toFloat(String key, Object value, float defaultValue) {
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException e) {
            // During construction the logger is still null, so a bad value is dropped without a
            // warning.
            if (JavaAgent.logger != null) {
                JavaAgent.logger.warn(CONFIG_KEYVALUE_INVALID, key, defaultValue);
            }
            return defaultValue;
        }
    }

    private static void log(String message, Object... args) {
        if (JavaAgent.logger != null) {
            JavaAgent.logger.info(message, args);
        }
    }

    /**
     * A value that does not decrypt is used as it stands.
     */
    private static String decrypt(String value, String secret) {
        // Null and empty values are returned unchanged, without calling SecurityUtil.
        if (StringUtils.isEmptyString(value)) {
            return value;
        }
        try {
            return SecurityUtil.decryptString(value, secret, null);
        } catch (Throwable th) {
            return value;
        }
    }

    /**
     * Runs the configuration file listener (created on the first call) and refreshes the values
     * that depend on the running application.
     */
    public synchronized void refreshNow() {
        // The method is synchronized, so the listener is created once and never runs on two
        // threads at once. It dereferences JavaAgent.logger directly and therefore needs the
        // logger to exist.
        try {
            if (configListener == null) {
                // The first call logs the settings in force, with licence key and proxy password
                // removed.
                JavaAgent.logger.info("Settings read from {}: {}", new File(agentInstallDir, "apminsight.conf"), settingsInForce());
                configListener = new AgentConfigListener(this);
            }
            configListener.execute();
            // Recomputed on every refresh, from the detected application server.
            isKnownDispatcher = !"UNKNOWN".equals(String.valueOf(EnvironmentIdentifier.getAppServer()));
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to refresh the agent settings. Exception: {}", th.getMessage());
        }
    }

    /**
     * Detects the application name when none is set, and the monitor tags sent with the first
     * connect.
     */
    public void setConfigsBeforeConnect() {
        // refreshNow lets the listener reload the files, then reinit recomputes the fields, so the
        // name check below sees the latest values.
        refreshNow();
        reinit();
        // Detection runs only when no name is configured after the reload and
        // application.name.detection is not false.
        if (StringUtils.isEmptyString(applicationName) && autoAppNameDetection) {
            String detected = AppNameDetector.identifyAppName();
            if (!StringUtils.isEmptyString(detected)) {
                setApplicationName(detected);
            }
        }
        // Tags are recorded only when some are identified, replacing any earlier sync map. They
        // are copied into a new map, so later changes to the detector's tags do not alter it.
        if (identifyTags) {
            AppNameDetector.addMonitorTagsfromSysProps();
            if (!AppNameDetector.getIdentifiedTags().isEmpty()) {
                collectorSyncConf = new HashMap<String, Object>();
                collectorSyncConf.put("monitor.tags", new HashMap<String, String>(AppNameDetector.getIdentifiedTags()));
            }
        }
    }

    public Map getAgentCollectorSyncConfValues() {
        return collectorSyncConf;
    }

    /**
     * The values synced with the collector go with the first connect only.
     */
    public void removeNonNativeConfigs() {
        // After this call, getAgentCollectorSyncConfValues returns null until
        // setConfigsBeforeConnect finds tags again.
        collectorSyncConf = null;
    }

    public AgentLogger getLogger() {
        return JavaAgent.logger;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
        log("Application name detected: {}", applicationName);
    }

    /**
     * The application name the current instance directory was made for.
     */
    public String getPrevApplicationName() {
        return prevApplicationName;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public int getAgentServerPort() {
        return agentServerPort;
    }

    public void setAgentServerPort(int agentServerPort) {
        this.agentServerPort = agentServerPort;
    }

    public File getAgentInstallDir() {
        return agentInstallDir;
    }

    public File getStartupLogDir() {
        // LOG_DIR comes from LoggingConstants. When blank, logs go under <install dir>/logs;
        // otherwise to the absolute form of the configured path.
        String logDir = str(LOG_DIR, "");
        return logDir.isEmpty() ? new File(agentInstallDir, "logs") : new File(logDir).getAbsoluteFile();
    }

    public File getInstanceDir() {
        return instanceDir;
    }

    /**
     * The instance directory gets the conf files of the install directory that it lacks or holds
     * older, so the configuration listener keeps finding them there.
     */
    public void setInstanceDir(String path) {
        // The mkdirs result is not checked; a directory that cannot be created shows up as
        // per-file copy warnings.
        File dir = new File(path).getAbsoluteFile();
        dir.mkdirs();
        for (String name : AgentConfigListener.confFileNames) {
            File source = new File(agentInstallDir, name);
            File copy = new File(dir, name);
            try {
                // A file is copied when the source exists and the copy is missing or older.
                // COPY_ATTRIBUTES keeps the source's mtime, so the next call sees equal times and
                // skips the copy.
                if (source.exists() && (!copy.exists() || copy.lastModified() < source.lastModified())) {
                    Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            } catch (Exception e) {
                JavaAgent.logger.warn("Unable to copy {} to {}. Exception: {}", name, dir, e.getMessage());
            }
        }
        instanceDir = dir;
        // Records the name this directory was set up for; the previous name is compared against it
        // later.
        prevApplicationName = applicationName;
        JavaAgent.logger.info("Instance directory: {}", dir);
    }

    /**
     * Renames the instance directory, as for a OneAgent-added agent whose application name changed.
     */
    public void setInstanceDir(File currentDir, String newName) {
        // The new directory is a sibling of the current one.
        File dir = new File(currentDir.getParentFile(), newName);
        if (!currentDir.renameTo(dir)) {
            JavaAgent.logger.warn("Unable to rename {} to {}", currentDir, dir);
            // If the rename fails, the new directory is created via setInstanceDir(String), which
            // copies the conf files into it. The old directory is left as it is.
            setInstanceDir(dir.getPath());
            return;
        }
        instanceDir = dir;
        prevApplicationName = applicationName;
        JavaAgent.logger.info("Instance directory renamed to {}", dir);
    }

    /**
     * Writes instances.json: this JVM's application, port, process and registered contexts.
     */
    public void construct_write_instances_json() {
        // LinkedHashMap keeps the keys in insertion order in the written JSON.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("application.name", applicationName);
        json.put("port", agentServerPort);
        json.put("pid", JavaAgentUtil.getJvmProcessId());
        json.put("agent.version", getAgentFullVersion());
        json.put("install.dir", agentInstallDir.getPath());
        Map<String, Object> instances = new LinkedHashMap<String, Object>();
        for (ContextInfo info : ContextInfoManager.getInstance().getAllContexts()) {
            // Only contexts that have an instance ID are listed. Two contexts with the same name
            // keep the later one.
            if (info.getInstanceID() != null) {
                instances.put(info.getContextName(), info.getInstanceID());
            }
        }
        json.put("instances", instances);
        writeJson("instances.json", json);
    }

    /**
     * Writes agent_info.json (or agent_info_&lt;context&gt;.json) for the registered context.
     */
    public void writeAgentInfo(ContextInfo info) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("context", info.getContextName());
        json.put("instance.id", info.getInstanceID());
        json.put("state", String.valueOf(info.getInstanceState()));
        json.put("application.name", applicationName);
        json.put("registered.time", System.currentTimeMillis());
        // Characters other than letters, digits, '.', '_' and '-' become '_'. "/shop app" becomes
        // "_shop_app", giving agent_info_shop_app.json; an empty name gives agent_info.json.
        String context = info.getContextName().replaceAll("[^A-Za-z0-9._-]", "_");
        writeJson(context.isEmpty() ? "agent_info.json" : "agent_info" + context + ".json", json);
    }

    private void writeJson(String fileName, Map<String, Object> json) {
        // Overwrites the file in instanceDir, which is the install directory until setInstanceDir
        // runs.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(instanceDir, fileName)), StandardCharsets.UTF_8)) {
            JSONObject.writeJSONString(json, out);
        } catch (Exception e) {
            // Write failures are logged, never thrown to the caller.
            JavaAgent.logger.warn("Unable to write {}. Exception: {}", fileName, e.getMessage());
        }
    }

    public Map<String, Object> getVMEnvironment() {
        Map<String, Object> env = new LinkedHashMap<String, Object>();
        for (String key : new String[]{"java.version", "java.vendor", "java.vm.name", "os.name", "os.arch", "os.version"}) {
            env.put(key, System.getProperty(key));
        }
        env.put("processors", Runtime.getRuntime().availableProcessors());
        // maxMemory converted to MB.
        env.put("max.heap.mb", JavaAgentUtil.convertBytesToMB(Runtime.getRuntime().maxMemory()));
        env.put("pid", JavaAgentUtil.getJvmProcessId());
        return env;
    }

    public Map<String, Object> printAgentStatistics() {
        Map<String, Object> stats = new LinkedHashMap<String, Object>();
        stats.put("application.name", applicationName);
        stats.put("agent.verified", agentVerified);
        // getAllContexts is read twice, so the total and the registered count come from separate
        // reads.
        int registered = 0;
        for (ContextInfo info : ContextInfoManager.getInstance().getAllContexts()) {
            registered += info.isRegistered() ? 1 : 0;
        }
        stats.put("contexts", ContextInfoManager.getInstance().getAllContexts().size());
        stats.put("contexts.registered", registered);
        stats.put("settings.updates", reloadCount);
        stats.put("key.transactions", KeyTransactionUtil.getKeyTransactionCount());
        stats.put("settings", settingsInForce());
        return stats;
    }

    /**
     * The settings without the secrets.
     */
    private Map<Object, Object> settingsInForce() {
        // The removals act on a copy, leaving the live settings untouched. Both plain and
        // "apminsight."-prefixed forms are removed, because systemOverrides stores both.
        Map<Object, Object> inForce = new HashMap<Object, Object>(settings);
        inForce.remove("license.key");
        inForce.remove("apminsight.license.key");
        inForce.remove("proxy.auth.password");
        inForce.remove("apminsight.proxy.auth.password");
        return inForce;
    }

    public String[] getAPMHost() {
        return apmHosts;
    }

    public DataCenter getDataCenter() {
        // The data center is derived from the decrypted licence key.
        return JavaAgentUtil.getDataCenter(licenseKey);
    }

    public boolean isMidServerEnabled() {
        // True exactly when midserver.host was non-blank at the last mid server change.
        return primaryMidServer != null;
    }

    public MidServerConfig getPrimaryMidServerConfig() {
        return primaryMidServer;
    }

    public MidServerConfig[] getMidServers() {
        return midServers;
    }

    public void updateMidServers(MidServerConfig[] servers, JSONArray serversJson) {
        // This list replaces the current one until the configured mid server changes, when reinit
        // resets it to the primary alone.
        midServers = servers;
        JavaAgent.logger.info("Mid servers available: {}", serversJson);
    }

    public int getMidServerRefreshInterval() {
        return midServerRefreshInterval;
    }

    /**
     * Null without proxy.host; otherwise the keys proxy.host, proxy.port, proxy.auth.username and
     * proxy.auth.password (decrypted).
     */
    public Map<String, String> getProxyConfig() {
        return proxyConfig;
    }

    public String getCharsetEncoding() {
        return charsetEncoding;
    }

    /**
     * Regular expressions of transaction names not to listen to (SequenceFilterByUrl).
     */
    public String getSkipListeningSetting() {
        return skipListeningSetting;
    }

    /**
     * Shared by every agent of one licence key without revealing the key.
     */
    public String getDistributedTracingId() {
        return distributedTracingId;
    }

    public String getServerMonitorKey() {
        return str("server.monitor.key", null);
    }

    public String getProcessUid() {
        return str("process.uid", null);
    }

    public String getProcessMonitoringRuleName() {
        return str("process.monitoring.rule.name", null);
    }

    public String getAutoprofilerVersion() {
        return str("autoprofiler.version", null);
    }

    public String getK8sOperatorVersion() {
        return str("operator.version", null);
    }

    public String getDataExporterHost() {
        return str("exporter.host", "localhost");
    }

    public int getDataExporterStatusPort() {
        return dataExporterStatusPort;
    }

    public int getDataExporterDataPort() {
        return dataExporterDataPort;
    }

    public int getDataExporterDownloadPort() {
        return dataExporterDownloadPort;
    }

    public int getAgentPollingInterval() {
        return agentPollingInterval;
    }

    public int getJvmPollingInterval() {
        return jvmPollingInterval;
    }

    public boolean isARTEnabled() {
        return artEnabled;
    }

    public boolean isAddedByOneAgent() {
        return addedByOneAgent;
    }

    public boolean isAuditModeEnabled() {
        return auditMode;
    }

    public boolean isAutoAppNameDetectionEnabled() {
        return autoAppNameDetection;
    }

    public boolean isBgSequenceAutoDiscoveryEnabled() {
        return bgSequenceAutoDiscovery;
    }

    public boolean isContextMonitoringEnabled() {
        return contextMonitoring;
    }

    public boolean isDataCachingEnabled() {
        return dataCaching;
    }

    public boolean isDataCompressionEnabled() {
        return dataCompression;
    }

    public boolean isDataExporterEnabled() {
        return dataExporter;
    }

    public boolean isDesktopApp() {
        return desktopApp;
    }

    public boolean isDiagnosticLoggingEnabled() {
        return diagnosticLogging;
    }

    public boolean isEnableHostLicense() {
        return hostLicense;
    }

    public boolean isForceStopRumInjection() {
        return forceStopRumInjection;
    }

    public boolean isSmartSamplingEnabled() {
        return smartSampling;
    }

    public boolean isTestByWritingDataEnabled() {
        return testByWritingData;
    }

    public boolean isThreadProfilingEnabled() {
        return threadProfiling;
    }

    public boolean isUseActualHostname() {
        return useActualHostname;
    }

    public boolean canCaptureHostDetailsForExtCalls() {
        return captureHostDetails;
    }

    public boolean canIdentifyTags() {
        return identifyTags;
    }

    public boolean shouldRtIncludeAsyncTime() {
        return rtIncludeAsyncTime;
    }

    public int getMaxTrackerInSeq() {
        return maxTrackerInSeq;
    }

    /**
     * Per-namespace drop thresholds come from the collector (config_info "tracker.drop.threshold",
     * a map of namespace to ms) and are cleared periodically.
     */
    public Integer getDropThreshold(String namespace) {
        // A null or unknown namespace gives null.
        return namespace == null ? null : dropThresholds.get(namespace);
    }

    public void clearDropThreshold() {
        dropThresholds.clear();
    }

    public int getComponentsPerTxnLimit() {
        return componentsPerTxnLimit;
    }

    public int getMaxBgSequenceAnalysisCount() {
        return maxBgSequenceAnalysisCount;
    }

    public int getMaxCustomMetricStoreSize() {
        return maxCustomMetricStoreSize;
    }

    public int getMaxDBMetricStoreSize() {
        return maxDBMetricStoreSize;
    }

    public int getMaxWebMetricStoreSize() {
        return maxWebMetricStoreSize;
    }

    public int getMaxBackgroundMetricStoreSize() {
        return maxBackgroundMetricStoreSize;
    }

    public int getTrackerStoreSize() {
        return trackerStoreSize;
    }

    public int getThreadProfilingDuration() {
        return threadProfilingDuration;
    }

    public int getThreadSamplingInterval() {
        return threadSamplingInterval;
    }

    public int getProfilingStacktraceDepth() {
        return profilingStacktraceDepth;
    }

    /**
     * Percentages of heap and CPU in use.
     */
    public int getSmartSamplerMemoryThreshold() {
        return smartSamplerMemoryThreshold;
    }

    public int getSmartSamplerCPUThreshold() {
        return smartSamplerCPUThreshold;
    }
}

/*
 * Registers each monitored context with a collector server, then starts the agent's background
 * workers and sends every later upload over one shared HTTP client. init retries connect for each
 * context with a growing back-off. The first successful connect, or data caching being on, calls
 * startServices, which starts the sequence, ART and on-demand threads and schedules the metric,
 * task and mid-server-refresh jobs. The upload methods build an HTTP entity, get a path from
 * getURL and pass it to sendData, which tries each configured host in turn and parses the JSON
 * reply. When a mid server is in use, a connection failure marks it unavailable, and
 * refreshMidServerInfo may swap in a new primary by rebuilding the volatile httpClient.
 */
package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.ExceptionMessages;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.ResponseCodeHandler;
import com.calvodex.apminsight.agent.art.dispatcher.ARTDataDispatcher;
import com.calvodex.apminsight.agent.art.processor.ARTDataProcessor;
import com.calvodex.apminsight.agent.asm.JarCollector;
import com.calvodex.apminsight.agent.autoupgrade.AgentUpgraderService;
import com.calvodex.apminsight.agent.communication.MidServerConfig;
import com.calvodex.apminsight.agent.communication.http.HttpClientBuilder;
import com.calvodex.apminsight.agent.communication.http.HttpConfig;
import com.calvodex.apminsight.agent.config.AgentConfigHelper;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.config.KeyTransactionUtil;
import com.calvodex.apminsight.agent.config.MemoryLeakUserActionHandler;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.exception.MalformedException;
import com.calvodex.apminsight.agent.exception.ParsingException;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.jvm.HostEnvIdentifier;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.metrics.data.transport.MetricDataDispatcher;
import com.calvodex.apminsight.agent.metrics.store.DataCacher;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.sequence.SequenceNameChanger;
import com.calvodex.apminsight.agent.sequence.SequenceService;
import com.calvodex.apminsight.agent.sequence.process.AsyncSequenceProcessor;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.service.profiler.ThreadProfiler;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.threads.ThreadDumpService;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.util.HostNameUtil;
import com.calvodex.apminsight.agent.util.SensitiveDataMasker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.hc.client5.http.ConnectTimeoutException;
import com.calvodex.org.apache.hc.client5.http.HttpHostConnectException;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.calvodex.org.apache.hc.client5.http.entity.EntityBuilder;
import com.calvodex.org.apache.hc.client5.http.entity.GzipCompressingEntity;
import com.calvodex.org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.calvodex.org.apache.hc.core5.http.ContentType;
import com.calvodex.org.apache.hc.core5.http.HttpEntity;
import com.calvodex.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.calvodex.org.apache.hc.core5.http.io.entity.StringEntity;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.json.simple.parser.JSONParser;
import com.calvodex.org.json.simple.parser.ParseException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Owns the registration loop, the worker lifecycle and all direct collector traffic for the agent;
 * one instance serves every context.
 */
public class JavaAgentService implements AgentServiceConstants{
    private JavaAgentConfig javaAgentConfig;
    private ScheduledExecutorService scheduledMetricDispatcher;
    private TrackerService tracerService;
    private SequenceService transactionService;
    private SequenceProcessor seqProcessor;
    private ARTDataProcessor artProcessor;
    private AsyncSequenceProcessor asyncSeqProcessor;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Set only by startServices. It stops the workers from being started twice and tells shutdown
     * whether the processor fields have been assigned.
     */
    private boolean isAgentServiceStarted = false;
    /**
     * Volatile because rebuildHttpClient can replace it from a scheduled refresh thread while
     * sendData reads it on another thread.
     */
    private volatile CloseableHttpClient httpClient;
    private int connectTimeout;
    private int socketTimeout;
    /**
     * Starts true. sendData clears it on a mid server connection failure, and only a successful
     * refreshMidServerInfo sets it back. While it is false and mid server mode is on, sendData
     * refuses every request.
     */
    private volatile boolean isMidServerAvailable = true;
    /**
     * When true, parseResponse starts the DataCacher dispatch thread after a successful reply if
     * that thread isn't running and the context is active.
     */
    public boolean cachedDataExists = false;
    /**
     * -1 means unset, and sendData adds the s247cn header only when the value is 0 or more.
     * parseResponse fills it from the s247_cluster_name field of a collector reply.
     */
    private int s247ClusterNameHeader = -1;

    /**
     * Turns the parsed JSON reply from sendData into the value that the send methods return.
     */
    private AgentConfigHelper agentConfigHelper = new AgentConfigHelper();

    /**
     * Both executors are created here, but nothing is scheduled on them until startServices runs.
     * If HTTP client setup fails, the FatalException aborts construction.
     */
    public JavaAgentService(JavaAgentConfig config) throws FatalException {
        this.javaAgentConfig =config;
        this.scheduledMetricDispatcher = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
        this.tracerService = new TrackerService();
        this.transactionService = SequenceService.getInstance();
        this.scheduledExecutorService = Executors.newScheduledThreadPool(5, WorkerThreadFactory.getInstance());
        httpClient = initializeHttpClientForAgentCommunication();
        // Set before the ClassTransformer is added, so the jars of every class it sees are recorded.
        JarCollector.getInstance().setIsCollectionEnabled(true);
    }

    /**
     * Builds the client that all uploads use. Connect and socket timeouts default to 10 and 30. A
     * valid apminsight.communications.timeout property replaces both with one value capped at 100,
     * so "250" gives 100/100 and "15" gives 15/15. A mid server takes precedence, and a proxy is
     * applied only when no mid server config is used. Any failure is wrapped in FatalException.
     */
    private CloseableHttpClient initializeHttpClientForAgentCommunication() throws FatalException {
        try {
            connectTimeout = CONNECT_TIMEOUT_IN_SECONDS_DV;
            socketTimeout = SOCKET_TIMEOUT_IN_SECONDS_DV;
            String sysPropTimeoutValue = System.getProperty("apminsight.communications.timeout");
            if (sysPropTimeoutValue != null) {
                // The -1 sentinel sends an unparseable value such as "abc" to the same warning
                // branch as "0" or "-5".
                int timeout = -1;
                try {
                    timeout = Integer.parseInt(sysPropTimeoutValue);
                } catch (NumberFormatException ignored) {
                }
                if (timeout > 0) {
                    timeout = Math.min(timeout, 100);
                    socketTimeout = connectTimeout = timeout;
                } else {
                    JavaAgent.logger.warn("Invalid value '{}' set for property '{}'. Using defaults.", sysPropTimeoutValue, "apminsight.communications.timeout");
                }
            }
            HttpClientBuilder builder = new HttpClientBuilder().setHttpConfig(new HttpConfig(connectTimeout, socketTimeout));
            if (javaAgentConfig.isMidServerEnabled() && javaAgentConfig.getPrimaryMidServerConfig() != null) {
                builder.setMidServerConfig(javaAgentConfig.getPrimaryMidServerConfig());
            } else if (javaAgentConfig.getProxyConfig() != null) {
                builder.setProxyConfig(javaAgentConfig.getProxyConfig());
            }
            return builder.build();
        } catch (Exception e) {
            throw new FatalException("HttpClient initialization failed for agent communication", e);
        }

    }

    /**
     * Blocks the caller until every context has registered; the loop has no other exit. Each pass
     * retries only contexts that are not yet registered, then sleeps. Any error is logged and
     * retried, so a failing collector keeps this thread looping on the back-off schedule.
     */
    public void init() {
        Collection<ContextInfo> contextInfos = ContextInfoManager.getInstance().getAllContexts();
        JavaAgent.logger.info("Identified "+contextInfos.size()+" contexts. Initiating context registration.");
        long sleepTime = 0;
        // A byte is enough because it stops incrementing at 60, and starting at -1 makes the first
        // pass use index 0.
        byte counter = -1;
        int numberOfContextsRegistered = 0;
        boolean isAllContextRegistered = false;
        // With caching on, collection starts before any connect, so data gathered while the
        // collector is unreachable is not lost. The flag set by startServices then stops a second
        // start.
        if(javaAgentConfig.isDataCachingEnabled()){
            startServices();
        }
        javaAgentConfig.setConfigsBeforeConnect();
        while(!isAllContextRegistered) {
            if (counter < 60) {
                counter++;
                // Back-off ladder by attempt index: 0-9 wait 1 minute, 10-19 wait 2, 20-25 wait 5,
                // 26-45 wait 15, and every attempt after that waits 1 hour. For example, the
                // eleventh pass (counter 10) waits 120000 ms.
                sleepTime = counter < 10 ? 60000 : counter < 20 ? 120000L : counter < 26 ? 300000L : counter < 46 ? 900000L : 3600000L;
            }
            for (ContextInfo contextInfo : contextInfos) {
                try {
                    if(contextInfo.isRegistered()) {
                        continue;
                    }
                    // A connect is attempted only when an application name is known or
                    // auto-detection is off. With auto-detection on and no name yet, the whole
                    // pass stops and waits for a name to be detected. With auto-detection off and
                    // no name, connect throws and the pass logs it.
                    if (!StringUtils.isEmptyString(javaAgentConfig.getApplicationName()) || !javaAgentConfig.isAutoAppNameDetectionEnabled()) {
                        connect(contextInfo);
                        // Services start on the first successful registration only; later contexts
                        // reuse them.
                        if(!isAgentServiceStarted) {
                            startServices();
                        }
                        javaAgentConfig.agentVerified = true;
                        numberOfContextsRegistered++;
                        // Completion counts only the registrations made in this loop against the
                        // total number of contexts.
                        isAllContextRegistered = (numberOfContextsRegistered==contextInfos.size());
                    }else{
                        JavaAgent.logger.info("Agent Connect waiting for appname from transaction/config.");
                        break;
                    }
                } catch (IOException e) {
                    javaAgentConfig.getLogger().log(Level.WARN, "Could not able to connect with server which receives metrics. Will try to reconnect after " + (sleepTime/60000) + " minute(s). IO Error occurred.", e);
                } catch (MalformedException e) {
                    javaAgentConfig.getLogger().log(Level.WARN, "MalformedException", e);
                }catch (FatalException e) {
                    javaAgentConfig.getLogger().log(Level.WARN, "FatalException", e);
                }catch (Throwable th) {
                    javaAgentConfig.getLogger().error("Exception in Connect. Will try to reconnect after " + (sleepTime/60000) + " minute(s).", th);
                }
            }
            // No sleep follows the pass that registers the last context, so init returns at once.
            if(!isAllContextRegistered){
                sleep(sleepTime);
            }
        }
    }

    /**
     * Order matters: JMX is initialized before the metric dispatcher that reads it, and the flag
     * is set last. The method itself has no guard; callers check isAgentServiceStarted.
     */
    private void startServices(){
        JavaAgent.logger.info("Starting agent services..");
        JmxService.getInstance().initialize();
        SequenceNameChanger.initialize(new File(javaAgentConfig.getInstanceDir(), "transaction_merge_patterns.conf"));
        scheduleMetricDataSender();
        scheduleOtherServices();
        isAgentServiceStarted = true;
    }

	/**
	 * Starts the long-running threads and periodic jobs. ScheduledTasksHandler first runs after 5
	 * minutes and then every minute; ARTDataDispatcher starts after 1 minute and then runs every
	 * minute. A failure partway through is only logged, and the steps after it stay unstarted.
	 */
	private void scheduleOtherServices(){
		try {
			seqProcessor = new SequenceProcessor();
			WorkerThreadFactory.getInstance().newThread(seqProcessor, "sequence-processor").start();
			WorkerThreadFactory.getInstance().newThread(new OnDemandTasksHandler(), "ondemand-task-handler").start();
			asyncSeqProcessor=new AsyncSequenceProcessor();
			WorkerThreadFactory.getInstance().newThread(asyncSeqProcessor,"async-sequence-processor").start();
			scheduledExecutorService.scheduleAtFixedRate(new ScheduledTasksHandler(), 5, 1, TimeUnit.MINUTES);
			artProcessor = new ARTDataProcessor();
			WorkerThreadFactory.getInstance().newThread(artProcessor, "apminsight-art-processor").start();
			scheduledExecutorService.scheduleAtFixedRate(new ARTDataDispatcher(), 1, 1, TimeUnit.MINUTES);
		} catch (Throwable th) {
			javaAgentConfig.getLogger().log(Level.WARN, "Unable to schedule agent task handler", th);
		}

		// Kept in a separate try so the mid server refresh is still scheduled when the block above
		// fails. A non-positive interval makes scheduleAtFixedRate throw, and that is only logged.
		if(javaAgentConfig.isMidServerEnabled()) {
			try {
				int refreshInterval = javaAgentConfig.getMidServerRefreshInterval();
				scheduledExecutorService.scheduleAtFixedRate(this::refreshMidServerInfo, 1, refreshInterval, TimeUnit.MINUTES);
				JavaAgent.logger.info("Mid server info refresh scheduled every "+refreshInterval+" minute(s)");
			} catch (Throwable th) {
				javaAgentConfig.getLogger().warn("Error scheduling mid server info refresh: " + th.getMessage());
			}
		}
	}

    /**
     * After the wait, refreshNow reloads the configuration so the next pass sees, for example, a
     * newly set application name. An interrupt or other failure skips the reload and is only
     * logged.
     */
    void sleep(long sleepTime){
        try {
            Thread.sleep(sleepTime);
             javaAgentConfig.refreshNow();
        } catch (Throwable ex) {
            javaAgentConfig.getLogger().warn(ex.getMessage());
        }
    }

    public TrackerService getTrackerService() {
        return this.tracerService;
    }

    public SequenceService getSequenceService(){
        return this.transactionService;
    }

    /**
     * Registers one context. It throws an unchecked exception when no application name is set.
     * With the data exporter on, the payload is handed to DataExporterService and no instance id
     * is set here. Otherwise the reply must contain instance-info.instanceid, which becomes the
     * context's instance id. Either way it then settles the port and instance directory, writes
     * the instance and agent info, and drops the non-native configs.
     */
    public void connect(ContextInfo info) throws IOException, MalformedException,FatalException {
        if(StringUtils.isEmptyString(javaAgentConfig.getApplicationName())){
            throw new RuntimeException("Application name not provided. Valid value for key \"application.name\" must be set");
        }
        // LinkedHashMap keeps the key order agent_info, environment, then the optional
        // agent_specific_info in the serialized JSON.
        Map payload = new LinkedHashMap();
        payload.put("agent_info", getConnectInfo(info.getContextName()));
        payload.put("environment", javaAgentConfig.getVMEnvironment());

        Map agentSpecificInfo = javaAgentConfig.getAgentCollectorSyncConfValues();

        if(agentSpecificInfo!=null){
            payload.put("agent_specific_info", agentSpecificInfo);
        }
        JavaAgent.logger.info("Registering context '"+info.getContextName()+"'");
        // Only a partially masked form of the license key is written to the log.
        JavaAgent.logger.info("Registering with key : "+ SensitiveDataMasker.partiallyMaskString(javaAgentConfig.getLicenseKey(), 6, 4));

        Map exporterConnect ;

        if(javaAgentConfig.isDataExporterEnabled()) {
            // The exporter gets the same connect payload plus misc_info carrying the license key,
            // an empty txn.name and a forced-connect flag.
            exporterConnect = new HashMap();
            exporterConnect.put("connect_info", payload);
            Map miscInfo = new HashMap();
            miscInfo.put("license.key", javaAgentConfig.getLicenseKey());
            miscInfo.put("txn.name", "");
            miscInfo.put("force.connect.request", true);
            exporterConnect.put("misc_info", miscInfo);
            info.setExporterStatusDataMap(exporterConnect);
            DataExporterService.getInstance().sendConnect(info);
        }else{
            Map responseData = (Map) sendDataToServer(info, "connect", payload);
            javaAgentConfig.getLogger().info("Response received after connecting server: " + responseData);
            // A reply without an instance id is an error because every later non-connect URL needs
            // one; getURL rejects an empty id.
            Map instanceInfo = (Map) responseData.get("instance-info");
            if(instanceInfo!=null && instanceInfo.get("instanceid") !=null){
                info.setInstanceID((String)instanceInfo.get("instanceid"));
            } else {
                throw new RuntimeException("Agent didnot receive instance-id from server.");
            }
            JavaAgent.logger.log(Level.INFO, "Agent successfully connected to the server.");

        }

        // -1 means the port was never detected. It becomes 8080 so the directory name below always
        // carries a port, matching the fallback in getConnectInfo.
        if(javaAgentConfig.getAgentServerPort() == -1){
            javaAgentConfig.setAgentServerPort(DEFAULT_PORT);
        }

        // An existing instance directory that is separate from the install directory is renamed
        // only for a OneAgent-added agent whose application name changed. Otherwise a directory
        // named <startupLogDir>/<appName>_<port> is set, for example "shop_8080".
        if((javaAgentConfig.getInstanceDir() != null && !javaAgentConfig.getInstanceDir().getAbsolutePath().equals(javaAgentConfig.getAgentInstallDir().getAbsolutePath()))) {
            if(javaAgentConfig.isAddedByOneAgent() && !StringUtils.isEquals(javaAgentConfig.getPrevApplicationName(),javaAgentConfig.getApplicationName())){
                javaAgentConfig.setInstanceDir(javaAgentConfig.getInstanceDir(),javaAgentConfig.getApplicationName() + '_' + javaAgentConfig.getAgentServerPort());
            }
        }else{
            javaAgentConfig.setInstanceDir(javaAgentConfig.getStartupLogDir() + File.separator + javaAgentConfig.getApplicationName() + '_' + javaAgentConfig.getAgentServerPort());
        }
        javaAgentConfig.construct_write_instances_json();

        javaAgentConfig.writeAgentInfo(info);

        javaAgentConfig.removeNonNativeConfigs();


    }

    /**
     * The parameter carries the context name. The reported application name is the configured name
     * alone when the context name is empty. Otherwise it is joined with one slash: "/cart" gives
     * "MyApp/cart", and "cart" also gives "MyApp/cart".
     */
    private Map<String, Object> getConnectInfo(String contextName) {
        Map<String, Object> connectInfo = new LinkedHashMap<>();
        connectInfo.put("application.type", javaAgentConfig.isDesktopApp()?"JAVA_DESKTOP":"JAVA");
        connectInfo.put("agent.version", "7.9");
        connectInfo.put("agent.version.info", JavaAgentConfig.getAgentFullVersion());
        connectInfo.put("application.name", StringUtils.isEmptyString(contextName) ? javaAgentConfig.getApplicationName() : contextName.startsWith("/") ?javaAgentConfig.getApplicationName() + contextName : javaAgentConfig.getApplicationName() + "/" + contextName);
        connectInfo.put("rum.autoinjection", !JavaAgent.getInstance().getAgentConfig().isForceStopRumInjection());
        String hostType = EnvironmentIdentifier.getHostType();
        if (!StringUtils.isEmptyString(hostType)) {
            connectInfo.put("host.type", hostType);
        }
        String id = System.getProperty("cloud.instance.id");
        if (!StringUtils.isEmptyString(id)) {
            connectInfo.put("cloud.instance.id", id);
        }
        // The value is the raw property string when the property is set, and Boolean false
        // otherwise, so its JSON type depends on the environment.
        if(System.getProperty("is.autoscale.environment")!=null)
        connectInfo.put("is.autoscale.environment",System.getProperty("is.autoscale.environment"));
        else
        connectInfo.put("is.autoscale.environment",false);
        connectInfo.put("fqdn", HostNameUtil.getFQDN());
        connectInfo.put("hostname", javaAgentConfig.isUseActualHostname() ? HostNameUtil.getActualHostname() : HostNameUtil.getLocalhostName());
        // The same 8080 fallback as connect, so the reported port matches the instance directory
        // name.
        connectInfo.put("port", javaAgentConfig.getAgentServerPort()==-1?DEFAULT_PORT:javaAgentConfig.getAgentServerPort());
        // A parent application is reported only for a named sub-context under context monitoring.
        if (javaAgentConfig.isContextMonitoringEnabled() && !StringUtils.isEmptyString(contextName)) {
            connectInfo.put("context.parent.application", javaAgentConfig.getApplicationName());
        }
        if(javaAgentConfig.isEnableHostLicense()){
            connectInfo.put("hostlicense.apply",true);
        }

        if(javaAgentConfig.isAddedByOneAgent()){
            addOneAgentInfoToConnect(connectInfo);
        }
        return connectInfo;
    }

    /**
     * The dispatcher always runs after a one-minute delay and every minute after that. The
     * configured polling interval is read only for the log line, which treats it as seconds; for
     * example, 60 is logged as 1 minute.
     */
    private void scheduleMetricDataSender() {
        long interval = JavaAgent.getInstance().getAgentConfig().getAgentPollingInterval();
        scheduledMetricDispatcher.scheduleAtFixedRate(new MetricDataDispatcher(JavaAgent.getInstance()), 60000, 60000, TimeUnit.MILLISECONDS);
        JavaAgent.logger.info("Scheduled Metric data dispatcher started successfully. Polling interval: " + TimeUnit.SECONDS.toMinutes(interval) + " minute(s)");
    }

    /**
     * Does nothing unless services were started, because the processor fields are null before
     * then. shutdownNow interrupts running scheduled tasks and discards queued ones.
     */
    public void shutdown() {
        if(isAgentServiceStarted) {
            seqProcessor.stop();
            artProcessor.shutdown();
            asyncSeqProcessor.stop();
            JavaAgent.logger.info("ON DEMAND task handler shutdown: " + OnDemandTasksHandler.shutdown());
            scheduledMetricDispatcher.shutdownNow();
            JavaAgent.logger.info("Scheduled Metric data dispatcher shut down successfully.");
            scheduledExecutorService.shutdownNow();
            JavaAgent.logger.info("Scheduled executor services shut down successfully.");
        }
    }

    /**
     * Sends JSON that was already serialized, such as a cached payload. Gzip applies only to the
     * data and trace operations. Trace payloads are logged at TRACE level and all others at DEBUG,
     * unless audit mode raises them to AUDIT.
     */
    public Object sendCachedDataToServer(ContextInfo contextInfo, String operation, String jsonOut) throws IOException, MalformedException, FatalException {
        String urlPath = getURL(operation, contextInfo.getInstanceID(),null);
        EntityBuilder entityBuilder = EntityBuilder.create().setText(jsonOut).setContentType(ContentType.APPLICATION_JSON);
        if(javaAgentConfig.isDataCompressionEnabled() && (operation.equals("data") || operation.equals("trace"))) {
            entityBuilder = entityBuilder.gzipCompressed();
        }
        Level payloadDumpLogLevel = operation.equals("trace")? Level.TRACE : Level.DEBUG; // trace and data payloads are logged in trace/debug mode.
        payloadDumpLogLevel = javaAgentConfig.isAuditModeEnabled() ? LoggingConstants.AUDIT : payloadDumpLogLevel;
        JavaAgent.logger.log(payloadDumpLogLevel, "[CachedData] " + ((entityBuilder.isGzipCompressed()) ? "Compressed ":"") + "Payload being sent for context '"+contextInfo.getContextName()+"' is " + jsonOut);
        return sendData(contextInfo,urlPath,entityBuilder.build());
    }

    /**
     * Serializes data with json-simple before sending. The pattern must match the whole operation
     * name, so "span_data" is compressed and "data_v2" is not. Connect payloads are logged at
     * INFO, trace and span_data at TRACE, and everything else at DEBUG, unless audit mode applies.
     */
    public Object sendDataToServer(ContextInfo contextInfo, String operation, Object data) throws IOException, MalformedException, FatalException {
        String urlPath = getURL(operation, contextInfo.getInstanceID(),null);
        Writer out = new StringWriter();
        JSONValue.writeJSONString(data, out);
        EntityBuilder entityBuilder = EntityBuilder.create().setText(out.toString()).setContentType(ContentType.APPLICATION_JSON);
        if(javaAgentConfig.isDataCompressionEnabled() && operation.matches("data|trace|span_data")) {
            entityBuilder = entityBuilder.gzipCompressed();
        }
        Level payloadDumpLogLevel = operation.equals("connect")? Level.INFO : operation.matches("trace|span_data")? Level.TRACE : Level.DEBUG; // trace and data payloads are logged in trace/debug mode.
        payloadDumpLogLevel = javaAgentConfig.isAuditModeEnabled() ? LoggingConstants.AUDIT : payloadDumpLogLevel;
        JavaAgent.logger.log(payloadDumpLogLevel, ((entityBuilder.isGzipCompressed()) ? "Compressed ":"") + "Payload being sent for context '"+contextInfo.getContextName()+"' is " + out.toString());
        return sendData(contextInfo,urlPath,entityBuilder.build());
    }

    /**
     * Each map key becomes the multipart part name for its file. The ';'-joined absolute paths are
     * used only for the log, and an empty map still sends an empty multipart body.
     */
    public Object sendMultipleFilesToServer(ContextInfo contextInfo, String operation, Map<String,File> files) throws IOException, MalformedException, FatalException {
        String urlPath = getURL(operation, contextInfo.getInstanceID(),null);
        StringBuilder filePaths = new StringBuilder();
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        for(Map.Entry<String, File> entry:files.entrySet()){
            entityBuilder = entityBuilder.addBinaryBody(entry.getKey(), entry.getValue());
            filePaths.append(entry.getValue().getAbsolutePath()).append(';');
        }
        HttpEntity entity = entityBuilder.build();
        Level fileNamesLogLevel = javaAgentConfig.isAuditModeEnabled() ? LoggingConstants.AUDIT : Level.DEBUG;
        JavaAgent.logger.log(fileNamesLogLevel,"Files being sent for context '"+contextInfo.getContextName()+"' is " + filePaths.toString());
        return sendData(contextInfo,urlPath,entity);
    }

    /**
     * The action id goes into the query string so the server can match the reply to its action. A
     * File is sent as a multipart part named "file"; any other value is sent as JSON text in the
     * configured charset, and an unknown charset name makes Charset.forName throw.
     */
    public Object sendITAutomationActionResponse(ContextInfo contextInfo, String operation, String actionId, Object data) throws IOException, MalformedException, FatalException {
        String urlPath = getURL(operation, contextInfo.getInstanceID(),actionId);
        HttpEntity entity =null;
        JavaAgent.logger.info("Sending IT automation action response of type "+data.getClass().getName()+". Action ID: "+actionId);
        if(data instanceof File){
            entity = MultipartEntityBuilder.create().addBinaryBody("file",(File) data).build();
            JavaAgent.logger.debug("File being sent for context '"+contextInfo.getContextName()+"' is " + ((File) data).getAbsolutePath());
        }else{
            Writer out = new StringWriter();
            JSONValue.writeJSONString(data, out);
            entity = new StringEntity(out.toString(), Charset.forName(javaAgentConfig.getCharsetEncoding()));
            JavaAgent.logger.info("Payload being sent for context '"+contextInfo.getContextName()+"' is " + out.toString());
        }
        return sendData(contextInfo,urlPath,entity);
    }

    /**
     * Returns only the path and query; sendData adds the host. An empty operation gives
     * IllegalArgumentException, and any operation other than connect with no instance id gives
     * FatalException. For example, data with id "abc" and key "K" becomes
     * "/arh/data?instance_id=abc&license.key=K".
     */
    private String getURL(String operation, String instanceId, String actionId) throws MalformedException, FatalException {
        if (StringUtils.isEmptyString(operation)) {
            throw new IllegalArgumentException("Operation cannot be null or empty: " + operation);
        }
        if( !"connect".equals(operation) && StringUtils.isEmptyString(instanceId)) {
            throw new FatalException("Invalid Instance ID (empty). Aborting metric dispatch.");
        }
        StringBuilder uriBuilder = new StringBuilder("/arh/").append(operation);
        uriBuilder.append(getConnectionVitalQueryString(instanceId));
        // The action id is added with '&' directly after the query string built above.
        if(actionId!=null) {
            uriBuilder.append('&');
            uriBuilder.append("action.id").append('=').append(actionId);
        }
        return uriBuilder.toString();

    }

    /**
     * Posts the entity to each configured collector host in order and stops at the first HTTP 200.
     * A non-200 reply is logged with its body and the next host is tried. Any exception is logged,
     * and a mid server connection failure ends the loop early after a refresh. If no host returned
     * 200, an unchecked exception is thrown. A body that is not valid JSON raises
     * MalformedException.
     */
    private Object sendData(ContextInfo contextInfo,String urlPath,HttpEntity entity) throws IOException, MalformedException, FatalException {

        // The direct HTTP route must not be used while the data exporter handles traffic, so this
        // is an unchecked error.
        if(javaAgentConfig.isDataExporterEnabled()) {
            throw new RuntimeException("Data Exporter Service is enabled but "+urlPath+" is called.");
        }

        CloseableHttpResponse resp = null;
        Object response = null;
        if(entity==null) {
            throw new FatalException("Request entity object is null, aborting communication");
        }

        // Fails fast while the mid server is marked down, instead of waiting through timeouts on
        // every host; a later successful refresh re-enables sending.
        if (javaAgentConfig.isMidServerEnabled() && !isMidServerAvailable) {
            throw new RuntimeException("Mid server proxy unavailable, skipping request");
        }
        boolean isCompleteFailure = true;
        String[] hosts = javaAgentConfig.getAPMHost();
        // Without an explicit host list, the data center's collector domain is the only endpoint.
        if (hosts == null) {
            hosts = new String[]{javaAgentConfig.getDataCenter().getCollectorDomain()};
        }
        for (String host : hosts) {
            try {
                String url = host + urlPath;
                // The license key value is replaced with ** so it never appears in the logged URL.
                JavaAgent.logger.log(Level.INFO, "[JavaAgentService] URL to be executed: {}", url.replaceAll("license.key=[^&]+", "license.key=**"));
                HttpPost request = new HttpPost(url);
                // Plain StringEntity bodies get explicit content-type and accept-encoding headers;
                // multipart and gzip entities keep their own.
                if (entity instanceof StringEntity) {
                    request.setHeader("content-type", "application/octet-stream");
                    request.setHeader("accept-encoding", "application/json");
                }
                if (s247ClusterNameHeader > -1) {
                    request.setHeader("s247cn", s247ClusterNameHeader);
                }
                request.setEntity(entity);
                resp = httpClient.execute(request);
                int responseCode = resp.getCode();
                JavaAgent.logger.log(Level.TRACE, "The response code is {}", responseCode);
                if (responseCode == 200) {
                    isCompleteFailure = false;
                    break;
                } else {
                    response = convertResponseAsString(resp.getEntity());
                    JavaAgent.logger.warn(MessageFormat.format("HttpException:Message \" {0} \"received with response code {1}", response, responseCode));
                }
            } catch (Throwable th) {
                JavaAgent.logger.warn("Connection to {} has failed, Exception: {}", host, th.getMessage());
                // Only connect-level failures count as a mid server outage. Breaking here skips
                // the other hosts, because they would go through the same proxy.
                if (javaAgentConfig.isMidServerEnabled() && isMidServerConnectionFailure(th)) {
                    JavaAgent.logger.warn("Mid server connection failure detected. Marking mid server as unavailable and refreshing mid server info.");
                    isMidServerAvailable = false;
                    refreshMidServerInfo();
                    break;
                }
            }
        }
        if (isCompleteFailure) {
            throw new RuntimeException("All endpoints failed, agent dropping request");
        }
        // resp is always the 200 response here, because reaching this point means the loop set
        // isCompleteFailure to false and broke. InputStreamReader without a charset decodes with
        // the platform default.
        BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
        try {
            response = new JSONParser().parse(in);
            JavaAgent.logger.debug("response got is: "+response);
        } catch (ParseException pe) {
            HttpEntity respEntity = resp.getEntity();
            response = convertResponseAsString(respEntity);
            JavaAgent.logger.warn("Unable to read response, respLength:{} respType:{} content:{} ",respEntity.getContentLength(),respEntity.getContentType(),response);
            throw new MalformedException("Unable to read the response. "+"ParseException", pe);
        } finally {
            in.close();
        }
        return agentConfigHelper.parseCollectorResponse(contextInfo,response);
    }

    /**
     * Runs on its schedule and also inline from sendData after a connection failure. It asks each
     * known mid server in turn at <baseURL>/local/midserver/info/ using a fresh client with no
     * proxy, and the first usable reply wins. That reply replaces the mid server list when
     * availableMidServers is non-empty, rebuilds the client when the primary changed, marks the
     * mid server available and returns. If every server fails, the availability flag is left as it
     * was.
     */
    private void refreshMidServerInfo() {
        JavaAgent.logger.info("Refreshing mid server info...");
        MidServerConfig[] midServers = javaAgentConfig.getMidServers();
        if (midServers == null || midServers.length == 0) {return;}

        // Read once before the loop so that all candidates are compared against the same current
        // primary.
        MidServerConfig currentPrimary = javaAgentConfig.getPrimaryMidServerConfig();

        for (MidServerConfig midServer : midServers) {
            try {
                String infoUrl = midServer.toBaseURL() + "/local/midserver/info/";
                JavaAgent.logger.debug("Refreshing mid server info from: "+infoUrl);

                try (CloseableHttpClient infoClient = new HttpClientBuilder()
                        .setHttpConfig(new HttpConfig(connectTimeout, socketTimeout))
                        .build()) {
                    HttpGet request = new HttpGet(infoUrl);
                    CloseableHttpResponse resp = infoClient.execute(request);

                    // A non-200 status, a reply that is not a JSON object or a missing
                    // primaryMidServer moves on to the next mid server.
                    if (resp.getCode() != 200) {
                        JavaAgent.logger.warn("Mid server {} info endpoint returned HTTP {}", midServer, resp.getCode());
                        continue;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
                    try {
                        Object parsed = new JSONParser().parse(reader);
                        if (!(parsed instanceof Map)) {
                            JavaAgent.logger.warn("Mid server info response is not a JSON object");
                            continue;
                        }
                        Map responseMap = (Map) parsed;
                        JavaAgent.logger.info("Mid server info response: "+responseMap);

                        Map primaryMap = (Map) responseMap.get("primaryMidServer");
                        if (primaryMap == null) {
                            JavaAgent.logger.warn("Mid server info response missing primaryMidServer");
                            continue;
                        }

                        String newPrimaryHost = (String) primaryMap.get("host");
                        // A missing or non-numeric port throws here; the outer catch logs it and
                        // tries the next mid server.
                        int newPrimaryPort = ((Number) primaryMap.get("port")).intValue();
                        String newPrimaryProtocol = (String) primaryMap.get("protocol");

                        JSONArray availableList = (JSONArray) responseMap.get("availableMidServers");
                        if (availableList != null && !availableList.isEmpty()) {
                            MidServerConfig[] newMidServers = new MidServerConfig[availableList.size()];
                            for (int i = 0; i < availableList.size(); i++) {
                                Map entry = (Map) availableList.get(i);
                                String host = (String) entry.get("host");
                                int port = ((Number) entry.get("port")).intValue();
                                String protocol = (String) entry.get("protocol");
                                newMidServers[i] = new MidServerConfig(host, port, protocol);
                            }
                            javaAgentConfig.updateMidServers(newMidServers, availableList);
                        }

                        // Only host and port decide a change, so a primary differing only in
                        // protocol keeps the existing client.
                        boolean primaryChanged = currentPrimary == null
                                || !newPrimaryHost.equals(currentPrimary.getMidServerHost())
                                || newPrimaryPort != currentPrimary.getMidServerPort();

                        if (primaryChanged) {
                            MidServerConfig newPrimary = new MidServerConfig(newPrimaryHost, newPrimaryPort, newPrimaryProtocol);
                            rebuildHttpClient(newPrimary);
                        }

                        isMidServerAvailable = true;
                        return;
                    } catch (ParseException pe) {
                        JavaAgent.logger.warn("Failed to parse mid server info response: " + pe.getMessage());
                    } finally {
                        // Closing here also covers the parse-error and early-continue paths inside
                        // this block.
                        reader.close();
                        resp.close();
                    }
                }
            } catch (Throwable th) {
                JavaAgent.logger.warn("Error reaching mid server {} info endpoint", midServer, th);
            }
        }

        JavaAgent.logger.warn("Failed to refresh mid server info from all available mid servers");
    }

    /**
     * Only connect timeouts and refused host connections count as outages; read timeouts and HTTP
     * error codes do not trigger a refresh.
     */
    private boolean isMidServerConnectionFailure(Throwable th) {
        return th instanceof ConnectTimeoutException || th instanceof HttpHostConnectException;
    }

    /**
     * Swaps in a client that always routes through the given mid server and uses the timeouts
     * already chosen. On failure the old client stays in use and the error is logged.
     */
    private void rebuildHttpClient(MidServerConfig newPrimary) {
        try {
            JavaAgent.logger.info("Rebuilding HttpClient with new mid server proxy: " + newPrimary);
            httpClient = new HttpClientBuilder()
                    .setHttpConfig(new HttpConfig(connectTimeout, socketTimeout))
                    .setMidServerConfig(newPrimary)
                    .build();
        } catch (Throwable th) {
            JavaAgent.logger.error("Failed to rebuild HttpClient: " + th.getMessage());
        }
    }

    /**
     * Reads the whole body as a String. It returns null when reading fails, and the stream is
     * consumed either way.
     */
    private Object convertResponseAsString(HttpEntity resp) {
        try {
            return EntityUtils.toString(resp);
        } catch (Exception e) {
            JavaAgent.logger.debug("Error occurred parsing response stream: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Interprets a collector reply. A non-map reply, an empty map, or a successful reply without
     * data gives null. result is read as text, so only "true" in any letter case counts as
     * success. A failed reply throws, filling the {0} and {1} placeholders from the exception
     * map's values in iteration order. A successful reply applies its side effects in turn and
     * returns the data map.
     */
    private Object parseResponse(ContextInfo contextInfo,Object response) throws ParsingException {
        if(response!=null && response instanceof Map) {
            Map responseMap = (Map) response;
            if (responseMap.isEmpty()) {
                return null;
            }
            boolean result = Boolean.valueOf(String.valueOf(responseMap.get("result")));
            Map responseData = (Map) responseMap.get("data");
            if (!result) {
                Object exception = responseData != null ? responseData.get("exception") : null;
                if (exception != null) {
                    throw new RuntimeException(ExceptionMessages.getMessage("{0} occurred in the server with message \"{1}\"", ((Map) exception).values().toArray()));
                }
                throw new RuntimeException("Some error occurred");
            }
            if (responseData == null) {
                return null;
            }
            try {
                if (responseData.containsKey("s247_cluster_name")) {
                    s247ClusterNameHeader = ((Number) responseData.get("s247_cluster_name")).intValue();
                }
            } catch(Throwable th) {
                JavaAgent.logger.warn("Incorrect request attribute. Exception: "+th.getMessage());
            }
            /**response-code from server */
            Object cResponseCodeObj = responseData.get("response-code"); //responsecode processing - response status
            // A response code is handed to ResponseCodeHandler. ParsingException is raised only
            // when that handler says to stop and context monitoring is off. This sits outside the
            // catch-all below, so the exception reaches the caller.
            if (cResponseCodeObj !=null) {
                Integer responseCodeAsInt = StringUtils.getAsInteger(cResponseCodeObj.toString());
                JavaAgent.logger.info("Collector Response Code: "+responseCodeAsInt+'('+ResponseCodeHandler.getResponseCode(responseCodeAsInt).getResponseMessage()+')');
                boolean processFurther = ResponseCodeHandler.processResponseCode(contextInfo,responseCodeAsInt);
                if(!javaAgentConfig.isContextMonitoringEnabled() && !processFurther){
                    throw new ParsingException("Collector response code: "+cResponseCodeObj.toString()+'('+ResponseCodeHandler.getResponseCode(responseCodeAsInt).getResponseMessage()+"). Cannot proceed further.");
                }
            }

            // From here on, any failure is logged and the remaining steps are skipped, but
            // responseData is still returned.
            try {
                Map customizedConfig = (Map) responseData.get("config_info");
                if(customizedConfig!=null && !customizedConfig.isEmpty()){
                    JavaAgent.logger.info("Reinitialising agent configuration with values received from server: "+customizedConfig);
                    javaAgentConfig.updateAgentUserConfig(customizedConfig);
                    // Config is applied globally first, then reinitialized, and only then copied
                    // onto the context, so the context sees the merged values.
                    javaAgentConfig.reinit();
                    contextInfo.updateConfig(customizedConfig);

                    Map customInstrumentation = (Map) customizedConfig.get("custom.instrumentation");
                    if (customInstrumentation != null) {
                        InterceptorDefinitionFactory.getInstance().loadInterceptorsFromServer(customInstrumentation);
                    }
                }
                Object keyTransactionsConfig = responseData.get("transaction_specific_config");
                if (keyTransactionsConfig != null) {
                    try {
                        KeyTransactionUtil.initialize((List) keyTransactionsConfig);
                    } catch(Throwable th) {
                        JavaAgent.logger.warn("Error processing key transaction config. Exception: "+th.getMessage());
                    }
                }
                Object onDemandThreadProfileRequest = responseData.get("thread.profile.duration");  // in minutes
                if (onDemandThreadProfileRequest != null) {
                    try {
                        int topN = Integer.parseInt(responseData.get("n_value").toString());
                        // The duration arrives in minutes, so 5 becomes 300 seconds. A missing
                        // n_value throws and is logged, and no profiler is queued.
                        int threadProfilingDuration = Integer.parseInt(onDemandThreadProfileRequest.toString()) * 60; //converting minutes to seconds
                        OnDemandTasksHandler.addTask( new ThreadProfiler( contextInfo, threadProfilingDuration, javaAgentConfig.getThreadSamplingInterval(), topN ) );
                    } catch(Throwable th) {
                        JavaAgent.logger.warn("Error processing ON-DEMAND thread profiler request. Exception: "+th.getMessage());
                    }
                }
                if(responseData.containsKey("memleak.profiling.start")){
                    try {
                        // Both memleak.profiling.duration and memleak.sampling.interval must be
                        // present and integer; otherwise the start is logged as an error and
                        // skipped.
                        int captureDuration = Integer.parseInt(responseData.get("memleak.profiling.duration").toString());
                        int samplingInterval = Integer.parseInt(responseData.get("memleak.sampling.interval").toString());
                        MemoryLeakUserActionHandler.startMemoryLeakProfiling( captureDuration, samplingInterval );
                    } catch (Throwable th) {
                        JavaAgent.logger.error("Error starting memory leak on demand request. Exception: "+th.getMessage());
                    }
                }
                // Stop requests and user actions are honoured only while automatic leak detection
                // is active.
                if(AutomaticLeakDetection.isActive()) {
                    if(responseData.containsKey("memleak.profiling.stop")){
                        MemoryLeakUserActionHandler.stopMemoryLeakProfiling();
                    }
                    List userEvents = (List)responseData.get("memleak.user.action");
                    if(userEvents != null && userEvents.size() > 0) {
                        MemoryLeakUserActionHandler.processUserTriggeredActions(userEvents);
                    }
                }

                Object dumpThreads = responseData.get("generate.thread.dump");
                // A thread dump is queued only when the flag reads as "true", and the server's
                // action id is passed through for the reply.
                if (dumpThreads != null && Boolean.parseBoolean(dumpThreads.toString())) {
                    String actionId = (String) responseData.get("action.id");
                    OnDemandTasksHandler.addTask(new ThreadDumpService(contextInfo, false, actionId));
                }
                Object updateAvailableValue = responseData.get("agent_update_available");
                // Any non-null value queues an upgrade task, whatever its content.
                if(updateAvailableValue!=null){
                    JavaAgent.logger.info("Agent got notified about new update availability - "+updateAvailableValue.toString());
                    OnDemandTasksHandler.addTask(new AgentUpgraderService(null,null,false));
                }

                // Take Application id
                String app_Id = (String)responseData.get("app_id");
                // The app id is only checked for presence, to log a warning.
                if(StringUtils.isEmptyString(app_Id)){
                    JavaAgent.logger.warn("App id not present or empty.");
                }
                // Starts the cached-data dispatcher once, and only after the collector has
                // answered successfully for an active context.
                if(cachedDataExists && !DataCacher.getInstance().isDispatchThreadRunning() && contextInfo.isActive()){
                    WorkerThreadFactory.getInstance().newThread(DataCacher.getInstance(), "data-cacher-dispatcher").start();
                }
            } catch (Throwable th) {
                JavaAgent.logger.warn("Error occured while parsing responseData received from server. Exception: "+th.getMessage());
            }
            return responseData;
        }
        return null;
    }

    /**
     * Builds the query string shared by every request: '?' before the first parameter and '&'
     * after it. An id "abc" with key "K" gives "?instance_id=abc&license.key=K"; with no id it
     * gives "?license.key=K", and with neither it gives "". Values are appended without URL
     * encoding, and the interned result is returned.
     */
    public String getConnectionVitalQueryString(String instanceID) {
        StringBuilder qs = new StringBuilder();
        char queryStringAdder = '?';
        if(!StringUtils.isEmptyString(instanceID)) {
            qs.append(queryStringAdder).append("instance_id").append('=').append(instanceID);
            queryStringAdder='&';
        }
        if(!StringUtils.isEmptyString(javaAgentConfig.getLicenseKey())) {
            qs.append(queryStringAdder).append("license.key").append('=').append(javaAgentConfig.getLicenseKey());
        }
        return qs.toString().intern();
    }

    /**
     * Writes the JSON form of data to <instanceDir>/<currentMillis><operation>.txt; errors are
     * only logged.
     */
    private void printJSONToFile(String operation, Object data) {
        try {
            FileWriter writer = new FileWriter(new File(javaAgentConfig.getInstanceDir(),System.currentTimeMillis()+operation+".txt"));
            JSONValue.writeJSONString(data, writer);
            writer.flush();
            writer.close();
        } catch(Throwable th) {
            JavaAgent.logger.warn("Error occurred while writing JSON to file. Exception: "+th.getMessage());
        }
    }

    /**
     * Appends one tab-separated row per call to apm_gzip_results.txt in the instance directory,
     * writing the header only when the file is new. The second length is the character count of
     * the entity's written bytes read back as a String. Every error is ignored.
     */
    private void printPayloadSizes(String operation, HttpEntity entity, String out) {
        try {
            String data = "";
            File file = new File(javaAgentConfig.getInstanceDir(),"apm_gzip_results.txt");
            if(!file.exists()){
                data+="Timestamp\tOperation\tisCompressed\tOriginal length\tCompressed Length\n";
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            entity.writeTo(baos);
            data+=(System.currentTimeMillis())+"\t"+operation+"\t"+(entity instanceof GzipCompressingEntity)+"\t"+out.length()+"\t"+baos.toString().length()+"\n";
            FileWriter writer = new FileWriter(file, true);
            writer.write(data);
            writer.flush();
            writer.close();
            baos.close();
        } catch(Throwable th) {/*No handling*/}
    }

    /**
     * Adds each OneAgent field only when it has a value, so empty settings are left out of the
     * connect info.
     */
    private void addOneAgentInfoToConnect(Map<String, Object> connectInfo) {
        if(!StringUtils.isEmptyString(javaAgentConfig.getServerMonitorKey())) {
            connectInfo.put("server.monitor.key",javaAgentConfig.getServerMonitorKey());
        }
        if(!StringUtils.isEmptyString(javaAgentConfig.getProcessUid())) {
            connectInfo.put("process.uid",javaAgentConfig.getProcessUid());
        }
        if(!StringUtils.isEmptyString(javaAgentConfig.getProcessMonitoringRuleName())) {
            connectInfo.put("process.monitoring.rule.name",javaAgentConfig.getProcessMonitoringRuleName());
        }
        if(!StringUtils.isEmptyString(javaAgentConfig.getAutoprofilerVersion())) {
            connectInfo.put("autoprofiler.version",javaAgentConfig.getAutoprofilerVersion());
        }
        if (!StringUtils.isEmptyString(javaAgentConfig.getK8sOperatorVersion())) {
            connectInfo.put("operator.version", javaAgentConfig.getK8sOperatorVersion());
        }
        // On Kubernetes the pod name comes from the HOSTNAME environment variable, and the node
        // name is APMINSIGHT_ENV_NODE_NAME or an empty string.
        if(HostEnvIdentifier.getActualHostType().equals("KUBERNETES")){
            connectInfo.put("podname", System.getenv("HOSTNAME"));
            connectInfo.put("k8s.nodename", !StringUtils.isEmptyString(System.getenv("APMINSIGHT_ENV_NODE_NAME"))?System.getenv("APMINSIGHT_ENV_NODE_NAME"):"");
        }
    }

    /**
     * Returns the client current at call time; a later mid server refresh may replace the field,
     * and a caller holding the old reference keeps using it.
     */
    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public int getS247ClusterNameHeader() {
		return s247ClusterNameHeader;
	}

	/**
	 * Setting -1 stops sendData from adding the s247cn header.
	 */
	public void setS247ClusterNameHeader(int s247ClusterNameHeader) {
		this.s247ClusterNameHeader = s247ClusterNameHeader;
	}

    /**
     * Null until startServices has run.
     */
    public AsyncSequenceProcessor getAsyncSeqProcessor() {
        return asyncSeqProcessor;
    }


}

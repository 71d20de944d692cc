/*
 * Talks to a separate data exporter process over plain TCP, opening a new socket for every
 * request. Registration, transaction checks, config updates and update checks go to the status
 * port as one line of raw JSON each; metric payloads go to the data port as Base64-encoded JSON
 * lines. sendConnect must succeed first, because readResponse stores the exporter's instance id on
 * the ContextInfo. initiateConfigUpdate later sends those stored ids back, and then reuses its
 * request map for checkForAgentUpdate. Host and ports are read from the agent config once, when
 * the single instance is built.
 */
package com.calvodex.apminsight.agent.dataexporter;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.ResponseCodeHandler;
import com.calvodex.apminsight.agent.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.agent.art.ARTConstants;
import com.calvodex.apminsight.agent.art.AppParamInfo;
import com.calvodex.apminsight.agent.art.JVMInfo;
import com.calvodex.apminsight.agent.autoupgrade.AgentUpgraderService;
import com.calvodex.apminsight.agent.config.AgentConfigHelper;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.store.AbstractMetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.response.ResponseCode;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.hc.core5.net.URIBuilder;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.json.simple.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataExporterService implements JavaAgentConstants, AgentServiceConstants, ARTConstants {

    /**
     * Created lazily by getInstance and shared by all callers afterwards.
     */
    private static DataExporterService exporter;
    private String exporterHost;

    private int exporterStatusPort;
    private int exporterDataPort;

    private AgentConfigHelper agentConfigHelper = new AgentConfigHelper();

    /**
     * Host and ports are copied here only, so config changes made after the first getInstance call
     * do not reach this instance.
     */
    private DataExporterService() {
        JavaAgentConfig agentConfig = JavaAgent.getInstance().getAgentConfig();
        exporterHost = agentConfig.getDataExporterHost();
        exporterStatusPort = agentConfig.getDataExporterStatusPort();
        exporterDataPort = agentConfig.getDataExporterDataPort();
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static DataExporterService getInstance() {
        if (exporter == null) {
            exporter = new DataExporterService();
        }
        return exporter;
    }

    /**
     * Blocks until the exporter accepts the registration, and always returns null. A rejected
     * reply is retried after 5 seconds, and an I/O failure after 10 seconds. If the 5-second sleep
     * is interrupted, the catch re-sets the interrupt flag. The 10-second sleep then throws at
     * once and the method returns null, so an interrupted thread does not keep looping.
     */
    public Object sendConnect(ContextInfo contextInfo) {
        Map<String, Object> statusDataMap = contextInfo.getExporterStatusDataMap();
        boolean isRegistered = false;

        while (!isRegistered) {
            try {
                // Each attempt gets a fresh connection, which try-with-resources closes before the
                // next retry.
                try (Socket exporter = new Socket(exporterHost, exporterStatusPort)) {
                    OutputStream os = exporter.getOutputStream();
                    flushData(os, JSONValue.toJSONString(statusDataMap));
                    JavaAgent.logger.info("Agent registeration request send to data exporter for context: '{}'", contextInfo.getContextName());
                    isRegistered = readResponse(contextInfo, exporter.getInputStream());

                    if (!isRegistered) {
                        Thread.sleep(5000); // retry after 5 seconds
                    } else {
                        ((Map) statusDataMap.get("misc_info")).remove("force.connect.request");
                        JavaAgent.logger.info("Agent registered successfully with data exporter for context: '{}'", contextInfo.getContextName());
                    }
                }
            } catch (IOException | InterruptedException e) {
                JavaAgent.logger.warn("Error while sending status data to exporter. Exception: ", e);
                // Restoring the flag makes the following sleep throw, which ends the loop through
                // the inner catch.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                try {
                    Thread.sleep(10 * 1000); // retry after 10 seconds
                } catch (InterruptedException ie) {
                    JavaAgent.logger.warn("Thread interrupted while waiting to retry connection to exporter. Exception: ", ie);
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the exporter says the transaction was dropped or sampled, when the reply
     * is not a map, or on any error. Otherwise it returns the exporter's normalised name. The map
     * and its misc_info are copied first, so adding txn.name never changes the context's shared
     * status map.
     */
    public String shouldSkipTxn(ContextInfo info, String txnName) {
        JavaAgent.logger.trace("Checking with exporter if transaction {} should be skipped or not", txnName);
        Map<String, Object> sharedMap = info.getExporterStatusDataMap();
        Map<String, Object> statusDataMap = new HashMap<>(sharedMap);
        Map<String, Object> sharedMiscInfo = (Map<String, Object>) sharedMap.get("misc_info");
        Map<String, Object> miscInfoMap = new HashMap<>(sharedMiscInfo);
        statusDataMap.put("misc_info", miscInfoMap);
        miscInfoMap.put("txn.name", txnName);
        try (Socket exporter = new Socket(exporterHost, exporterStatusPort)) {
            OutputStream os = exporter.getOutputStream();
            flushData(os, JSONValue.toJSONString(statusDataMap));
            BufferedReader in = new BufferedReader(new InputStreamReader(exporter.getInputStream()));
            Object response = new JSONParser().parse(in);
            if (response != null && response instanceof Map) {
                Map respMap = (Map) response;

                // The JSON parser yields whole numbers as Long. If the key is missing, the
                // unboxing throws, and the catch below turns that into a null result.
                int status = ((Long) respMap.get("instance.status")).intValue();
                // Both a dropped and a sampled status mean the caller should skip the transaction.
                boolean shouldSkip = status == ResponseCode.TXN_DROPPED.getResponseCode() || status == ResponseCode.TXN_SAMPLED.getResponseCode();
                if (shouldSkip) {
                    return null;
                }
                return (String) respMap.get("normalised.txn.name");
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Error while sending status data to exporter. Exception: ", th);
        }
        return null;
    }

    /**
     * The operation name is used only in the log, and the result is always null. A List is sent
     * element by element, one Base64 line per element; any other object is sent as a single line.
     * I/O failures are logged and not rethrown.
     */
    public Object sendData(ContextInfo contextInfo, String operation, Object data) {
        JavaAgent.logger.info("Sending data to exporter for context: '{}', operation: '{}'", contextInfo.getContextName(), operation);
        try {
            StringWriter logWriter = new StringWriter();
            // The whole payload is serialised once just for the audit log, separately from the
            // encoding done for sending.
            JSONValue.writeJSONString(data, logWriter);
            JavaAgent.logger.log(LoggingConstants.AUDIT, "Data being pushed: " + logWriter.toString());
        } catch (IOException e) {
            JavaAgent.logger.warn("Error while converting data to string for logging. Exception: ", e);
        }
        try (Socket exporter = new Socket(exporterHost, exporterDataPort)) {
            OutputStream os = exporter.getOutputStream();
            if (!(data instanceof List)) {
                StringWriter writer = new StringWriter();
                JSONValue.writeJSONString(data, writer);
                // getBytes uses the platform default charset, so the Base64 text depends on the
                // JVM's encoding for non-ASCII data.
                String encodedData = Base64.getEncoder().encodeToString(writer.toString().getBytes());
                flushData(os, encodedData);
            } else {
                for (Object obj : (List) data) {
                    StringWriter writer = new StringWriter();
                    JSONValue.writeJSONString(obj, writer);
                    String encodedData = Base64.getEncoder().encodeToString(writer.toString().getBytes());
                    flushData(os, encodedData);
                }
                JavaAgent.logger.info("Data pushed to exporter. Size: " + ((List) data).size());
            }

            // Closing the stream closes the socket as well, before try-with-resources would.
            os.close();
            JavaAgent.logger.info("Data dispatched via exporter");
        } catch (IOException e) {
            JavaAgent.logger.warn("Error while sending data to exporter. Exception: ", e);
        }
        return null;
    }

    /**
     * Returns true only when the reply parses, ResponseCodeHandler allows processing to go on, and
     * a non-empty instance.id is present. Any Throwable, such as a missing status key or a reply
     * that is not a map, yields false. sendConnect then retries.
     */
    private boolean readResponse(ContextInfo contextInfo, InputStream inputStream) {

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        boolean isRegistered = true;
        try {

            Object response = new JSONParser().parse(in);
            JavaAgent.logger.info("Response received from exporter: " + response);

            Map respMap = (Map) response;
            Object statusCode = respMap.get("instance.status");
            // toString lets the status be a JSON number or a string. For example, 200 and "200"
            // both become Integer 200.
            Integer responseCodeAsInt = StringUtils.getAsInteger(statusCode.toString());
            JavaAgent.logger.info("Exporter Response Code: " + responseCodeAsInt + '(' + ResponseCodeHandler.getResponseCode(responseCodeAsInt).getResponseMessage() + ')');

            // A false here counts as not registered, so sendConnect sleeps and tries again.
            boolean processFurther = ResponseCodeHandler.processResponseCode(contextInfo, responseCodeAsInt);
            if (!processFurther) {
                return false;
            }

            String id = (String) respMap.get("instance.id");

            if (StringUtils.isEmptyString(id)) {
                JavaAgent.logger.warn("Invalid response received from exporter. Missing instance id. Response: " + response);
                return false;
            }

            // The id is stored before the helper parses the rest of the reply, and it stays set
            // even if that parsing throws and the method returns false.
            contextInfo.setInstanceID(id);

            agentConfigHelper.parseExporterResponse(contextInfo, response);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to parse response data. Exception: " + th.getMessage(), th);
            isRegistered = false;
        } finally {
            try {
                in.close();
                inputStream.close();
            } catch (IOException ioe) {
                JavaAgent.logger.warn("Unable to close response reader. Exception: ", ioe);
            }
        }
        return isRegistered;
    }

    /**
     * The PrintWriter is flushed but not closed, so the socket stays open for the reply. The
     * trailing newline marks the end of the message. PrintWriter does not throw IOException, so a
     * failed write shows up only later, as a failed read.
     */
    private void flushData(OutputStream os, Object data) {
        PrintWriter writer = new PrintWriter(os);
        writer.write(data + "\n");
        writer.flush();
    }


    /**
     * One map is reused for every context, with instance.id overwritten on each pass. For contexts
     * A then B, the update check afterwards carries B's id. With no contexts, it carries no id at
     * all. application_config is removed first, so the update request does not repeat the config
     * result.
     */
    public void initiateConfigUpdate() {
        try {
            Map<String, Object> statusDataMap = new HashMap<>();
            Map<String, Object> miscInfo = new HashMap<>();
            Map<String, Object> configInfo = new HashMap<>();
            statusDataMap.put("misc_info", miscInfo);
            statusDataMap.put("application_config", configInfo);
            configInfo.put("result", true);
            for (ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()) {
                JavaAgent.logger.info("Initiating config update for context: '{}'", contextInfo.getContextName());
                miscInfo.put("instance.id", contextInfo.getInstanceID());
                try (Socket exporter = new Socket(exporterHost, exporterStatusPort)) {
                    OutputStream os = exporter.getOutputStream();
                    flushData(os, JSONValue.toJSONString(statusDataMap));
                    BufferedReader in = new BufferedReader(new InputStreamReader(exporter.getInputStream()));
                    // The reply is handed straight to the config helper without a status check,
                    // unlike the registration path.
                    Object response = new JSONParser().parse(in);
                    agentConfigHelper.parseExporterResponse(contextInfo, response);
                } catch (Throwable th) {
                    // A failure for one context is logged, and the loop moves on to the next
                    // context.
                    JavaAgent.logger.warn("Error while initiating config update via exporter for context: " + contextInfo.getContextName() + ". Exception: ", th);
                }
            }
            statusDataMap.remove("application_config");
            checkForAgentUpdate(statusDataMap);
            JavaAgent.logger.info("Config update completed for all contexts via exporter");
        } catch (Throwable th) {
            JavaAgent.logger.warn("Error while initiating config update via exporter. Exception: ", th);
        }
    }

    private void checkForAgentUpdate(Map<String, Object> statusDataMap) {
        Map<String, Object> agentUpdateInfo = new HashMap<>();
        agentUpdateInfo.put("result", true);
        Map<String, Object> data = new HashMap<>();
        data.put("status-code", AgentUpgradeStatusCode.AGENT_REQUEST.name());
        agentUpdateInfo.put("data", data);
        statusDataMap.put("agent_update_info", agentUpdateInfo);
        try (Socket exporter = new Socket(exporterHost, exporterStatusPort)) {
            OutputStream os = exporter.getOutputStream();
            flushData(os, JSONValue.toJSONString(statusDataMap));
            BufferedReader in = new BufferedReader(new InputStreamReader(exporter.getInputStream()));
            Object response = new JSONParser().parse(in);
            Map respMap = (Map) response;
            JavaAgent.logger.info("Response received from exporter for agent update check: " + response);
            Object updateAvailableValue = respMap.get("agent_update_available");
            if (updateAvailableValue != null) {
                // Parsing through toString accepts numeric or string values. For example, "1"
                // becomes 1.0 and triggers an upgrade, while 0 does not. Non-numeric text throws
                // and is logged by the catch below.
                Double updateAvailable = Double.parseDouble(updateAvailableValue.toString());
                if (updateAvailable > 0) {
                    JavaAgent.logger.info("Agent got notified about new update availability - " + updateAvailableValue.toString());
                    String downloadPath = (String) respMap.get("agent.download.path");
                    String checksum = (String) respMap.get("agent.checksum");
                    URIBuilder uriBuilder = new URIBuilder();
                    uriBuilder.setScheme("http");
                    uriBuilder.setHost(exporterHost);
                    uriBuilder.setPort(JavaAgent.getInstance().getAgentConfig().getDataExporterDownloadPort());
                    uriBuilder.setPath(downloadPath);
                    // The upgrade itself runs later as a queued on-demand task, not on this
                    // thread.
                    OnDemandTasksHandler.addTask(new AgentUpgraderService(uriBuilder.build().toString(), checksum, true, statusDataMap));
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Error while checking for agent update via exporter. Exception: ", th);
        }
    }

    /**
     * Both batches are sent under the default context, each over its own data connection, and an
     * empty batch is not sent at all. The store must be an AbstractMetricStore, because the cast
     * gives access to the JVM and app-parameter metrics.
     */
    public void sendNonTxnData(MetricStore metricStore) {

        List<JVMInfo> jvmMetrics = new ArrayList<>();

        for (Metric metric : ((AbstractMetricStore) metricStore).getJvmMetrics()) {
            // Each JVM metric becomes its own list element, so sendData writes it as a separate
            // Base64 line.
            jvmMetrics.add(new JVMInfo(metric));
        }
        if (!jvmMetrics.isEmpty()) {
            JavaAgent.logger.info("Dispatching {} JVM metrics to server", jvmMetrics.size());
            sendData(ContextInfoManager.getInstance().getDefaultContextInfo(), "jvm", jvmMetrics);
        }

        List<Metric> appParams = ((AbstractMetricStore) metricStore).getAppParamsMetrics();
        if (!appParams.isEmpty()) {
            // All app parameters are wrapped in one object, so they travel as a single line.
            AppParamInfo appParamInfo = new AppParamInfo(appParams);
            JavaAgent.logger.info("Dispatching {} App Params to server", appParams.size());
            sendData(ContextInfoManager.getInstance().getDefaultContextInfo(), "app_parameters", appParamInfo);
        }
    }
}

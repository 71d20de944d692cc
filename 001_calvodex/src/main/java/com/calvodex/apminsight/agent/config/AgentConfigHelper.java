/*
 * Turns a configuration-update response map from the collector or from an exporter into agent
 * actions. Both parse methods return null for a null, non-map or empty response. The collector
 * path checks the result flag and unwraps the data entry, throwing when the server reports
 * failure. The exporter path passes the whole map through unchanged. applyConfigChanges handles
 * the response code, which can abort processing, then applies server settings, key transactions,
 * profiling, memory-leak actions, thread dumps, upgrades and the app id in a fixed order, and
 * queues long-running work through OnDemandTasksHandler.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.ExceptionMessages;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.ResponseCodeHandler;
import com.calvodex.apminsight.agent.autoupgrade.AgentUpgraderService;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.exception.ParsingException;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.metrics.store.DataCacher;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.response.ResponseCode;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.service.profiler.ThreadProfiler;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.threads.ThreadDumpService;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.List;
import java.util.Map;

public class AgentConfigHelper implements AgentServiceConstants {
    /**
     * Captured once when the helper is constructed, so the agent and its config must already exist
     * by then.
     */
    private JavaAgentConfig javaAgentConfig;

    public AgentConfigHelper() {
        javaAgentConfig = JavaAgent.getInstance().getAgentConfig();
    }

    public Object parseCollectorResponse(ContextInfo contextInfo, Object response) throws ParsingException {
        if (response != null && response instanceof Map) {
            Map responseMap = (Map) response;
            if (responseMap.isEmpty()) {
                return null;
            }
            // A missing key becomes the text "null" and so evaluates to false. Only text equal to
            // "true", ignoring case, counts as success.
            boolean result = Boolean.valueOf(String.valueOf(responseMap.get("result")));
            Map responseData = (Map) responseMap.get("data");
            if (!result) {
                Object exception = responseData != null ? responseData.get("exception") : null;
                if (exception != null) {
                    // The values of the exception map fill the {0} and {1} placeholders in the
                    // map's iteration order.
                    throw new RuntimeException(ExceptionMessages.getMessage("{0} occurred in the server with message \"{1}\"", ((Map) exception).values().toArray()));
                } else {
                    throw new RuntimeException("Some error occurred");
                }
            }
            JavaAgent.logger.debug("Config update response received from collector for context: '{}'. Response: {}", contextInfo.getContextName(), response);
            // Only the data sub-map is passed on. If data is absent, applyConfigChanges returns
            // null.
            return applyConfigChanges(contextInfo, responseData);
        }
        return null;
    }

    public Object parseExporterResponse(ContextInfo contextInfo, Object response) throws ParsingException {
        if (response != null && response instanceof Map) {
            Map responseMap = (Map) response;
            if (responseMap.isEmpty()) {
                return null;
            }
            JavaAgent.logger.debug("Config update response received from exporter for context: '{}'. Response: {}", contextInfo.getContextName(), response);
            // Exporter responses have no result/data envelope, so the top-level map itself is
            // applied.
            return applyConfigChanges(contextInfo, responseMap);
        }
        return null;
    }

    private Object applyConfigChanges(ContextInfo contextInfo, Map responseData) throws ParsingException {
        if (responseData == null)
            return null;
        // Has its own try block, so a malformed cluster-name value is only logged and the rest of
        // the response is still processed. For example, a string value fails the Number cast.
        try {
            if (responseData.containsKey("s247_cluster_name")) {
                int s247ClusterNameHeader = ((Number) responseData.get("s247_cluster_name")).intValue();
                JavaAgent.getInstance().getAgentService().setS247ClusterNameHeader(s247ClusterNameHeader);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Incorrect request attribute. Exception: " + th.getMessage());
        }
        Object cResponseCodeObj = responseData.get("response-code");
        if (cResponseCodeObj != null) {
            Integer responseCodeAsInt = StringUtils.getAsInteger(cResponseCodeObj.toString());
            ResponseCode responseCode = ResponseCodeHandler.getResponseCode(responseCodeAsInt);
            JavaAgent.logger.info("Collector Response Code: " + responseCodeAsInt + '(' + (responseCode == null ? "unknown" : responseCode.getResponseMessage()) + ')');

            // processResponseCode decides whether processing should continue. A false result
            // aborts only when context monitoring is disabled. This throw sits outside the large
            // try block below, so it reaches the caller.
            boolean processFurther = ResponseCodeHandler.processResponseCode(contextInfo, responseCodeAsInt);
            if (!javaAgentConfig.isContextMonitoringEnabled() && !processFurther) {
                throw new ParsingException("Collector response code: " + cResponseCodeObj.toString() +'(' + ResponseCodeHandler.getResponseCode(responseCodeAsInt).getResponseMessage() + "). Cannot proceed further.");
            }
        }
        try {
            Map customizedConfig = (Map) responseData.get("config_info");
            if (customizedConfig != null && !customizedConfig.isEmpty()) {
                JavaAgent.logger.info("Reinitialising agent configuration with values received from server: " + customizedConfig);
                // The agent-wide config is updated and reinitialised before the same map is
                // applied to this context.
                javaAgentConfig.updateAgentUserConfig(customizedConfig);
                javaAgentConfig.reinit();
                contextInfo.updateConfig(customizedConfig);
                // Custom instrumentation arrives nested inside config_info, not at the top level
                // of the response.
                Map customInstrumentation = (Map) customizedConfig.get("custom.instrumentation");
                if (customInstrumentation != null) {
                    InterceptorDefinitionFactory.getInstance().loadInterceptorsFromServer(customInstrumentation);
                }
            }

            Object keyTransactionsConfig = responseData.get("transaction_specific_config");
            if (keyTransactionsConfig != null) {
                // Each optional section has its own try block, so a failure in one section is
                // logged and the later sections still run.
                try {
                    KeyTransactionUtil.initialize((List) keyTransactionsConfig);
                } catch (Throwable th) {
                    JavaAgent.logger.warn("Error processing key transaction config. Exception: " + th.getMessage());
                }
            }
            Object onDemandThreadProfileRequest = responseData.get("thread.profile.duration");
            if (onDemandThreadProfileRequest != null) {
                try {
                    // n_value must accompany the duration. If it is missing or not numeric, the
                    // exception is caught below and the request is dropped. The duration is
                    // multiplied by 60, so 5 becomes 300.
                    int topN = Integer.parseInt(responseData.get("n_value").toString());
                    int threadProfilingDuration = Integer.parseInt(onDemandThreadProfileRequest.toString()) * 60;
                    OnDemandTasksHandler.addTask(new ThreadProfiler(contextInfo, threadProfilingDuration, javaAgentConfig.getThreadSamplingInterval(), topN));
                } catch (Throwable th) {
                    JavaAgent.logger.warn("Error processing ON-DEMAND thread profiler request. Exception: " + th.getMessage());
                }
            }

            // The presence of the key alone triggers a start, and its value is not read. Both the
            // duration and the interval must parse as integers.
            if (responseData.containsKey("memleak.profiling.start")) {
                try {
                    int captureDuration = Integer.parseInt(responseData.get("memleak.profiling.duration").toString());
                    int samplingInterval = Integer.parseInt(responseData.get("memleak.sampling.interval").toString());
                    MemoryLeakUserActionHandler.startMemoryLeakProfiling(captureDuration, samplingInterval);
                } catch (Throwable th) {
                    JavaAgent.logger.error("Error starting memory leak on demand request. Exception: " + th.getMessage());
                }
            }
            // Stop requests and user actions are handled only while automatic leak detection is
            // active, whereas a start request is handled regardless.
            if (AutomaticLeakDetection.isActive()) {
                if (responseData.containsKey("memleak.profiling.stop")) {
                    MemoryLeakUserActionHandler.stopMemoryLeakProfiling();
                }

                List userEvents = ((List) responseData.get("memleak.user.action"));
                if (userEvents != null && userEvents.size() > 0) {
                    MemoryLeakUserActionHandler.processUserTriggeredActions(userEvents);
                }

            }
            // Run the thread dump service when the server requests it.
            Object dumpThreads = responseData.get("generate.thread.dump");
            // Only a value whose text is "true", ignoring case, queues a dump.
            if (dumpThreads != null && Boolean.parseBoolean(dumpThreads.toString())) {
                String actionId = (String) responseData.get("action.id");
                OnDemandTasksHandler.addTask(new ThreadDumpService(contextInfo, false, actionId));

            }
            Object updateAvailableValue = responseData.get("agent_update_available");
            if ( updateAvailableValue != null ){
                // Any value above zero queues an upgrade: "1" does, "0" does not. Non-numeric text
                // throws and is caught by the outer catch, which also skips the app-id and
                // dispatcher steps that follow.
                Double updateAvailable = Double.parseDouble(updateAvailableValue.toString());
                if (updateAvailable > 0.0) {
                    JavaAgent.logger.info("Agent got notified about new update availability - " + updateAvailableValue.toString());
                    String downloadUrl = (String) responseData.get("download_url");
                    String checksumUrl = (String) responseData.get("checksum_url");
                    OnDemandTasksHandler.addTask(new AgentUpgraderService(downloadUrl, checksumUrl, false));
                }
            }

            String app_Id = (String) responseData.get("app.id");
            // An absent or empty app id logs a warning on every response that lacks one.
            if (StringUtils.isEmptyString(app_Id)) {
                JavaAgent.logger.warn("App id not present or empty.");
            } else {
                contextInfo.setPathAnalysisAppID(app_Id);
                JavaAgent.logger.info("App id {} received for the context {}: ", app_Id, contextInfo.getContextName());
            }

            // The dispatcher starts only when cached data exists, no dispatch thread is already
            // running and this context is active, which prevents a second dispatcher.
            if (JavaAgent.getInstance().getAgentService().cachedDataExists && !DataCacher.getInstance().isDispatchThreadRunning() && contextInfo.isActive()) {
                WorkerThreadFactory.getInstance().newThread(DataCacher.getInstance(), "data-cacher-dispatcher").start();
            }

        } catch (Throwable th) {
            // Any failure inside this block skips the remaining steps but does not stop the method
            // from returning.
            JavaAgent.logger.warn("Error occured while parsing responseData received from server. Exception: " + th.getMessage());
        }

        // Returns the same map it was given, whether or not individual steps succeeded.
        return responseData;
    }
}

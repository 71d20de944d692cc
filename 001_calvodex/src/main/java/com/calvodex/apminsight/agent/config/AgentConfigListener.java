/*
 * Watches a fixed set of configuration files in the agent instance directory and reloads each one
 * whose modification time has moved past the recorded value. The constructor records the current
 * times, so files already present at startup are not reloaded by the first execute call. execute
 * is meant to be called repeatedly. It compares each file against confFiles and stores the new
 * time after a reload. loadConfigValues routes each file, by name, to the component that consumes
 * it.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.context.ContextNameChanger;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.jmx.CustomJmxExtension;
import com.calvodex.apminsight.agent.sequence.SequenceNameChanger;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AgentConfigListener implements JavaAgentConstants {

    private JavaAgentConfig javaAgentConfig;
    /**
     * Maps a file name to its last recorded modification time. Files that do not exist get no
     * entry.
     */
    private Map<String, Long> confFiles = new HashMap<String, Long>(2);
    /**
     * execute visits the files in this order on every call.
     */
    static final String[] confFileNames = { "apminsight.conf", "instrumentation.conf", "transaction_merge_patterns.conf" , "context_naming_patterns.conf" , "jmx_extensions.conf" };

    public AgentConfigListener(JavaAgentConfig javaAgentConfig) throws Throwable {
        this.javaAgentConfig = javaAgentConfig;
        updateLastModifiedTime();
        JavaAgent.logger.info("Configuration file listener initialized successfully.");
    }

    public void execute() throws Throwable {
        for (String confFileName : confFileNames) {
            File confFile = new File(javaAgentConfig.getInstanceDir(), confFileName);

            // Until the agent is verified, apminsight.conf is re-read on every call whatever its
            // timestamp. It can therefore load twice in one call if it was also modified.
            if (!javaAgentConfig.agentVerified && confFile.getName().equals("apminsight.conf")) {
                loadConfigValues(confFile);
            }

            // A file that appears after startup has no entry yet and is loaded. A deleted file is
            // skipped and keeps its old entry, so recreating it with an older timestamp does not
            // trigger a reload.
            if (confFile.exists() && (!confFiles.containsKey(confFileName) || confFile.lastModified() > confFiles.get(confFileName))) {
                JavaAgent.logger.log(Level.DEBUG,"{} last modified at {} ms", confFile.getName(), confFile.lastModified());
                loadConfigValues(confFile);
                confFiles.put(confFileName, confFile.lastModified());
            }
        }
    }

    private void loadConfigValues(File confFile) throws Throwable {
        Properties agentConfigProp = Utils.getContentAsProps(confFile);

        // Empty contents are ignored for apminsight.conf and instrumentation.conf. An empty file
        // with either name matches none of the later branches either.
        if (!agentConfigProp.isEmpty() && confFile.getName().equals("apminsight.conf")) {
            // Runtime settings are applied on every load, but user and additional settings only
            // once the agent is verified.
            javaAgentConfig.initAgentRuntimeConfig(agentConfigProp);
            if (javaAgentConfig.agentVerified) {
                javaAgentConfig.updateAgentUserConfig(agentConfigProp);
                javaAgentConfig.updateAdditionalAgentConfig(agentConfigProp);
                javaAgentConfig.reinit();
                ContextInfoManager.getInstance().updateAllContextsConfig(agentConfigProp);
            }
        } else if (!agentConfigProp.isEmpty() && confFile.getName().equals("instrumentation.conf")) {
            InterceptorDefinitionFactory.getInstance().sanitizeInterceptorDefinitions((Map) agentConfigProp, true);
        } else if(confFile.getName().equals("transaction_merge_patterns.conf")) {
            // Merge patterns and JMX extensions receive the File itself, not the parsed
            // properties.
            SequenceNameChanger.initialize(confFile);
        } else if(confFile.getName().equals("jmx_extensions.conf")){
            CustomJmxExtension.getInstance().initialize(confFile);
        } else if( javaAgentConfig.isContextMonitoringEnabled() && confFile.getName().equals("context_naming_patterns.conf") ){
            ContextNameChanger.initialize(agentConfigProp);
        }



        // Logged for any existing file, even one that no branch above acted on.
        if (confFile.exists()) {
            JavaAgent.logger.log(Level.INFO, "Modified configuration values in file {} updated successfully.", confFile.getName());
        }

    }

    public long getLastModifiedTime() {
        // Expects apminsight.conf to have an entry, because the stored Long is unboxed.
        return confFiles.get("apminsight.conf");
    }

    public void updateLastModifiedTime() {
        // Records current times without loading anything, so pending changes are absorbed rather
        // than applied.
        for (String confFileName : confFileNames) {
            File confFile = new File(javaAgentConfig.getInstanceDir(), confFileName);
            if (confFile.exists()) {
                confFiles.put(confFileName, confFile.lastModified());
            }
        }

    }

}

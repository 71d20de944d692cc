/*
 * Keeps one ContextInfo per context name in a concurrent map, behind a lazily built double-checked
 * singleton. Context paths go through ContextNameChanger.getContextName on both creation and
 * lookup, so paths that map to the same name share one ContextInfo. Construction loads the naming
 * patterns, when context monitoring is on, before it creates the default context, so the default's
 * empty name goes through them as well. Each new context copies the agent's properties and
 * overlays its own, and updateAllContextsConfig pushes later changes to every existing context.
 */
package com.calvodex.apminsight.agent.context;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.util.Utils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contexts by name. The default context has the empty name; with context monitoring on, each
 * web application's context path (renamed by ContextNameChanger) gets its own.
 */
public class ContextInfoManager {

    /**
     * Volatile so the double-checked getInstance never hands out a partly built instance.
     */
    private static volatile ContextInfoManager instance;
    private final ConcurrentHashMap<String, ContextInfo> contexts = new ConcurrentHashMap<String, ContextInfo>();
    /**
     * Also stored in the map under its resolved name, so it appears in getAllContexts.
     */
    private final ContextInfo defaultContext;

    private ContextInfoManager() {
        // Later changes of the file reach ContextNameChanger through AgentConfigListener.
        JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
        if (config.isContextMonitoringEnabled()) {
            ContextNameChanger.initialize(Utils.getContentAsProps(new File(config.getInstanceDir(), "context_naming_patterns.conf")));
        }
        // Created in the MANAGED state with no instance id and no overrides, so its settings are
        // just the agent's.
        defaultContext = createContextInfoIfNotExists("", null, AgentState.MANAGED.toString(), new Properties());
    }

    public static ContextInfoManager getInstance() {
        if (instance == null) {
            synchronized (ContextInfoManager.class) {
                if (instance == null) {
                    instance = new ContextInfoManager();
                }
            }
        }
        return instance;
    }

    public ContextInfo getDefaultContextInfo() {
        return defaultContext;
    }

    public ContextInfo getContextInfoIfPresent(String contextName) {
        // A null name gives null here, not the default context; getContextInfoOrDefault turns that
        // into the default.
        return contextName == null ? null : contexts.get(ContextNameChanger.getContextName(contextName));
    }

    public ContextInfo getContextInfoOrDefault(String contextName) {
        ContextInfo info = getContextInfoIfPresent(contextName);
        return info == null ? defaultContext : info;
    }

    /**
     * A live view: contexts created later appear in it.
     */
    public Collection<ContextInfo> getAllContexts() {
        return contexts.values();
    }

    /**
     * The context's settings are the agent's settings overlaid with the given ones.
     */
    public ContextInfo createContextInfoIfNotExists(String contextName, String instanceId, String state, Properties config) {
        // A null name is treated as the empty name, so it resolves to the default context unless a
        // naming pattern matches the empty path.
        String name = ContextNameChanger.getContextName(contextName == null ? "" : contextName);
        ContextInfo info = contexts.get(name);
        if (info == null) {
            // The second get under the lock stops two threads from both building a context for one
            // name; the first caller's instanceId, state and config win, and later callers get
            // that instance back unchanged.
            synchronized (contexts) {
                info = contexts.get(name);
                if (info == null) {
                    // A snapshot of the agent's properties taken at creation, with the context's
                    // own entries overwriting matching keys.
                    Map<Object, Object> settings = new HashMap<Object, Object>(JavaAgent.getInstance().getAgentConfig().getProperties());
                    settings.putAll(config);
                    info = new ContextInfo(name, instanceId, state, settings);
                    contexts.put(name, info);
                    JavaAgent.logger.info("Context created: {}", info);
                }
            }
        }
        return info;
    }

    public void updateAllContextsConfig(Properties config) {
        // Iterates the live map, so a context created during the loop may or may not receive this
        // update.
        for (ContextInfo info : contexts.values()) {
            info.updateConfig(config);
        }
    }
}

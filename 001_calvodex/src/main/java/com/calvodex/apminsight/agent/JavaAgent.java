package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.autoupgrade.AgentUpgrader;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.instrumentation.ClassRetransformEngine;
import com.calvodex.apminsight.agent.instrumentation.ClassTransformer;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

/**
 * The agent's entry point and singleton. The JVM loads this class from the agent jar through the
 * system class loader; premain appends the jar to the bootstrap search path and hands over to the
 * bootstrap copy of this class, which starts the agent, so that woven JDK classes resolve the same
 * agent classes as the application's (from Java 9 the boot layer's modules are made to read the
 * bootstrap loader's unnamed module). Without an agent jar (classes run from a directory) the agent
 * starts in place and leaves the JDK's classes unwoven.
 */
public class JavaAgent {
    public static AgentLogger logger;
    private static JavaAgent instance;
    private static volatile TrackerService handler;

    public JavaAgentConfig agentConfig;
    private final Instrumentation instrumentation;
    private JavaAgentService agentService;
    private ClassRetransformEngine retransformEngine;
    private volatile AgentUpgrader agentUpgrader;

    private JavaAgent(Instrumentation instrumentation, JavaAgentConfig agentConfig) {
        this.instrumentation = instrumentation;
        this.agentConfig = agentConfig;
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        launch(agentArgs, inst);
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        launch(agentArgs, inst);
    }

    private static void launch(String agentArgs, Instrumentation inst) {
        try {
            File agentJar = JavaAgent.class.getClassLoader() == null ? null : agentJar();
            if (agentJar == null) {
                start(inst);
                return;
            }
            inst.appendToBootstrapClassLoaderSearch(new JarFile(agentJar));
            Class<?> bootAgent = Class.forName(JavaAgent.class.getName(), true, null);
            bootAgent.getMethod("premain", String.class, Instrumentation.class).invoke(null, agentArgs, inst);
            // Looking up premain made the system class loader load this class and the types of its
            // method signatures (TrackerService among them) before the jar was appended. Woven
            // classes of that loader resolve these copies, so this copy hands out a handler of its
            // own TrackerService, which reaches the agent through the bootstrap classes.
            logger = (AgentLogger) bootAgent.getField("logger").get(null);
            handler = new TrackerService();
        } catch (Throwable th) {
            System.err.println("Java agent could not start: " + th);
        }
    }

    private static File agentJar() throws Exception {
        CodeSource source = JavaAgent.class.getProtectionDomain().getCodeSource();
        File location = source == null ? null : new File(source.getLocation().toURI());
        return location != null && location.isFile() && location.getName().endsWith(".jar") ? location : null;
    }

    /**
     * A failure is logged and the application runs on without the agent.
     */
    private static synchronized void start(Instrumentation inst) {
        if (instance != null) {
            return;
        }
        try {
            File installDir = JavaAgentUtil.getAgentInstallDirectory();
            installDir = installDir != null ? installDir : new File(".");
            try {
                JavaAgentUtil.encryptSensitiveData(new File(installDir, "apminsight.conf"));
            } catch (Throwable th) {
                JavaAgentUtil.writeToErrStream("Java agent could not protect the settings in apminsight.conf: " + th);
            }
            JavaAgentConfig config = new JavaAgentConfig(installDir);
            logger = new AgentLogger(config.getProperties(), installDir);
            logger.info("Starting Java agent {} from {}", JavaAgentConfig.getAgentFullVersion(), installDir.getAbsolutePath());
            JavaAgentUtil.addAgentJarToSkipSet();
            JavaAgent agent = new JavaAgent(inst, config);
            instance = agent;
            agent.retransformEngine = new ClassRetransformEngine(inst);
            agent.agentService = new JavaAgentService(config);
            handler = agent.agentService.getTrackerService();
            if (JavaAgent.class.getClassLoader() == null) {
                readAgentModuleFromBootLayer(inst);
            }
            InterceptorDefinitionFactory.getInstance();
            inst.addTransformer(new ClassTransformer(), true);
            agent.retransformEngine.retransformEscaped();
            final JavaAgentService service = agent.agentService;
            WorkerThreadFactory.getInstance().newThread(new Runnable() {
                public void run() {
                    service.init();
                }
            }, "apminsight-agent-init").start();
            config.refreshNow();
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                public void run() {
                    shutdown();
                }
            }, "apminsight-shutdown"));
            logger.info("Java agent started");
        } catch (Throwable th) {
            if (logger != null) {
                logger.error("Java agent could not start; the application runs without it.", th);
            } else {
                JavaAgentUtil.writeToErrStream("Java agent could not start: " + th);
            }
        }
    }

    /**
     * From Java 9, woven classes of the JDK's modules must read the module the agent classes are in,
     * and the definitions reach into those modules' classes by reflection, so each module of the
     * boot layer is made to read the agent's module and open its packages to it (redefineModule
     * through reflection, as this compiles for Java 8).
     */
    private static void readAgentModuleFromBootLayer(Instrumentation inst) {
        try {
            Object agentModule = Class.class.getMethod("getModule").invoke(JavaAgent.class);
            Set<Object> agent = Collections.singleton(agentModule);
            Class<?> moduleClass = Class.forName("java.lang.Module");
            Class<?> layerClass = Class.forName("java.lang.ModuleLayer");
            Set<?> modules = (Set<?>) layerClass.getMethod("modules").invoke(layerClass.getMethod("boot").invoke(null));
            Method redefineModule = Instrumentation.class.getMethod("redefineModule", moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class);
            for (Object module : modules) {
                Map<String, Set<Object>> opens = new HashMap<String, Set<Object>>();
                for (Object pkg : (Set<?>) moduleClass.getMethod("getPackages").invoke(module)) {
                    opens.put((String) pkg, agent);
                }
                redefineModule.invoke(inst, module, agent, Collections.emptyMap(), opens, Collections.emptySet(), Collections.emptyMap());
            }
        } catch (NoSuchMethodException e) {
            // Java 8: no modules.
        } catch (Throwable th) {
            logger.warn("Unable to let the JDK modules read the agent classes. Exception: {}", th.toString());
        }
    }

    private static void shutdown() {
        try {
            instance.agentService.shutdown();
        } catch (Throwable th) {
            logger.warn("Error while shutting down the agent services. Exception: {}", th.toString());
        }
        AgentUpgrader upgrader = instance.agentUpgrader;
        if (upgrader != null) {
            try {
                upgrader.execute();
            } catch (Throwable th) {
                logger.warn("Agent upgrade failed. Exception: {}", th.toString());
            }
        }
    }

    public static JavaAgent getInstance() {
        return instance;
    }

    /**
     * Called by woven code, so it never fails: before the agent service exists it hands out an
     * idle handler.
     */
    public static TrackerService getHandler() {
        TrackerService current = handler;
        if (current == null) {
            current = new TrackerService();
            handler = current;
        }
        return current;
    }

    public JavaAgentConfig getAgentConfig() {
        return agentConfig;
    }

    public JavaAgentService getAgentService() {
        return agentService;
    }

    public ClassRetransformEngine getClassRetransformEngine() {
        return retransformEngine;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public void setAgentUpgrader(AgentUpgrader agentUpgrader) {
        this.agentUpgrader = agentUpgrader;
    }
}

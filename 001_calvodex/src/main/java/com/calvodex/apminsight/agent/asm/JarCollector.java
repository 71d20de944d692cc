/*
 * Tracks the application's library jars and reports them as dependencies: collect records the
 * directory of each jar code source it is given. sendDependencies periodically lists all jars in
 * those directories, extracts details for entries not yet processed and sends the combined list.
 * Both methods do nothing until collection is enabled. detectedJars persists across sends, so a
 * jar is extracted only while its entry is still null.
 */
package com.calvodex.apminsight.agent.asm;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.DependenciesInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.exception.MalformedException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class JarCollector {

    private static final JarCollector INSTANCE = new JarCollector();

    /**
     * Directories, not jar files, are stored here, so many jars from one folder collapse into one
     * entry.
     */
    private Set<String> jarPaths;
    /**
     * Maps a full jar path to its extracted dependencies; a null value means the jar has not been
     * extracted yet or its last extraction failed.
     */
    private Map<String,List<JarDependency>> detectedJars;
    /**
     * Set only when collect adds a new directory, and cleared only after a successful send.
     */
    private boolean isNewJarDetected = false;
    private boolean isCollectionEnabled = false;

    /**
     * Starting at 0 makes the first enabled send pass the hourly check even when no new directory
     * was seen.
     */
    private long lastSentTime = 0;

    private JarCollector() {
        jarPaths = new HashSet<>();
        detectedJars = new HashMap<>();
    }

    public static JarCollector getInstance() {
        return INSTANCE;
    }

    public boolean isCollectionEnabled() {
        return isCollectionEnabled;
    }

    public void setIsCollectionEnabled(boolean isEnabled) {
        this.isCollectionEnabled = isEnabled;
    }

    public void collect(CodeSource src) {

        if (src == null || !isCollectionEnabled) {
            return;
        }
        if (src.getLocation() == null) {
            return;
        }
        try {

            String jarPath = src.getLocation().toURI().getPath();
            // Remember the directory of every jar seen so sibling jars can be gathered later
            if (jarPath != null && jarPath.endsWith(".jar")) {
                // The text before the last slash is kept, so /app/lib/foo.jar yields /app/lib; a
                // location that isn't a .jar, such as a classes folder, is ignored.
                boolean isNewPath = jarPaths.add(jarPath.substring(0,jarPath.lastIndexOf('/')));
                if (isNewPath) {
                    isNewJarDetected = true;
                    JavaAgent.logger.debug("New dependencies path detected, " + jarPath);
                }
            }
        }catch (Exception e) {
            JavaAgent.logger.warn("[ASM] Exception in collecting jar info: " + e.getMessage(), e);
        }
    }

    public void sendDependencies() {

        if(!isCollectionEnabled) {
            return;
        }

        // Resend at least once an hour even when nothing new was detected
        if (isNewJarDetected || System.currentTimeMillis() - lastSentTime > 3600000L) {

            gatherAllJars();
            JavaAgent.logger.info("[ASM] Some new dependencies detected. Total dependencies:{}",detectedJars.size());

            JarInfoExtractor jarInfoExtractor = new JarInfoExtractor();
            detectedJars.forEach((jarPath, jarDep) -> {
                if(jarDep == null) {
                    try {
                        // Only null entries are extracted; if extraction throws, the entry stays
                        // null and is retried on the next send.
                        detectedJars.replace(jarPath, jarInfoExtractor.extractJarInfo(jarPath));
                    } catch (Throwable th) {
                        JavaAgent.logger.warn("[ASM] Unable to extract info of dependency " + jarPath);
                    }
                }
            });
            try {
                // Entries that are still null are dropped, and the per-jar lists are flattened
                // into one list.
                List<JarDependency> validDependencies = detectedJars.values().stream().filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
                validDependencies = validDependencies.stream().filter(dep -> dep != JarDependency.VOID_DEPENDENCY).collect(Collectors.toList());

                JavaAgent.logger.info("[ASM] data: " + validDependencies);

                // Check whether exporting enabled for dependencies
                if (JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()) {
                    DependenciesInfo dependenciesInfo = new DependenciesInfo(validDependencies);
                    DataExporterService.getInstance().sendData(ContextInfoManager.getInstance().getDefaultContextInfo(), "dependencies",dependenciesInfo);
                } else {
                    // The server payload is a three-element list: the current time twice, then the
                    // dependency list.
                    List<Object> finalData = new ArrayList<>();
                    finalData.add(System.currentTimeMillis());
                    finalData.add(System.currentTimeMillis());
                    finalData.add(validDependencies);

                    JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "dependencies", finalData);  
                }

                // These are reset only after a send succeeds; if the send throws, the flag stays
                // set so the next call tries again.
                lastSentTime = System.currentTimeMillis();
                isNewJarDetected = false;

            } catch (IOException | MalformedException | FatalException | RuntimeException e) {
                JavaAgent.logger.warn("[ASM] send dependencies error: ",e);
            }
        }
    }

    private void gatherAllJars() {

        for(String path: jarPaths){
            File dir = new File(path);
            // list returns null when the path isn't a readable directory, which the check below
            // treats like an empty one.
            String[] jars = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });

            if(jars == null || jars.length == 0) {
                JavaAgent.logger.warn("[ASM] No jar files found in the path: "+path);
                continue;
            }

            for(String jar:jars){
                jar = path +"/"+ jar;
                // putIfAbsent adds newly found jars as null and leaves already extracted entries
                // untouched.
                detectedJars.putIfAbsent(jar,null);
            }
        }
    }
}

/*
 * Replaces the installed agent files with those unpacked into the update temp directory, keeping
 * the old ones in a backup directory named after the running version under the install home.
 * execute runs its steps in order and stops at the first failure after reporting it to the
 * collector: create the backup directory, move the old conf, readme, API jar and agent jar into
 * it, copy in the new files, then clear the temp directory. If moving the old files or installing
 * the new ones throws, the backed-up files are moved back before the report. The agent jar is
 * handled on its own because it lives in agentLocation, which is a separate directory from the
 * install home.
 */
package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;

public class AgentUpgrader implements AgentServiceConstants {

    private File apminsightHome;
    private File updateTempDir;
    private File agentLocation;

    private static final String BACKUP_DIR_PREFIX = "apminsight_javaagent_";

    public static final String AGENT_FILE_NAME = "apminsight-javaagent.jar";
    public static final String AGENT_README_FILE_NAME = "readme.txt";
    public static final String AGENT_API_JAR_FILE_NAME = "apminsight-javaagent-api.jar";
    /**
     * Passed unchanged to AgentUpgraderService.intimateErrToCollector on each failure, which puts
     * the error data into its agent_update_info entry when the data exporter is enabled.
     */
    private Map exporterStatusMap;

    public AgentUpgrader(File apminsightHome, File updateTempDir, File agentLocation,Map exporterStatusMap) {
        this.apminsightHome = apminsightHome;
        this.updateTempDir = updateTempDir;
        this.agentLocation = agentLocation;
        this.exporterStatusMap=exporterStatusMap;
    }

    public void execute() {
        JavaAgent.logger.info("AgentUpgrader started.");

        // Declared outside the try so that both restore paths below can reach the same directory.
        File backupDir = null;
        try {
            backupDir = createBackupDir();
            JavaAgent.logger.info("javaagent upgrade - backup directory created successfully. " + backupDir.getAbsolutePath());
        } catch (Exception e) {
            // Nothing has been moved yet at this point, so returning without a restore leaves the
            // old install as it was.
            String msg = "unable to create the backup directory.";
            JavaAgent.logger.log(Level.FATAL, msg, e);
            AgentUpgraderService.intimateErrToCollector(msg,exporterStatusMap);
            return;
        }

        try {
            packObsoleteFilesTo(backupDir);
            JavaAgent.logger.info("obsolete files backup done successfully. ");
        } catch (Exception e) {
            JavaAgent.logger.log(Level.FATAL, "unable to backup obsolete files.", e);
            // Only files that already reached the backup come back, since moveFiles skips any file
            // that does not exist in its source.
            try {
                restoreObsoleteFilesFrom(backupDir);
                JavaAgent.logger.info("obsolete files restored successfully.");
            } catch (Exception ex) {
                JavaAgent.logger.log(Level.FATAL, "unable to restore obsolete files.", ex);
            }
            AgentUpgraderService.intimateErrToCollector("unable to backup obsolete files.",exporterStatusMap);
            return;
        }

        try {
            installNewFiles();
            JavaAgent.logger.info("new agent files installed successfully.");
        } catch (Exception e) {
            JavaAgent.logger.log(Level.FATAL, "Unable to install the new agent files.", e);
            // The new files copied before the failure stay in place; the restore writes the
            // backed-up files over the same names in the install home and agentLocation.
            try {
                restoreObsoleteFilesFrom(backupDir);
                JavaAgent.logger.info("obsolete files restored successfully.");
            } catch (Exception ex) {
                JavaAgent.logger.log(Level.FATAL, "unable to restore obsolete files.", ex);
            }
            AgentUpgraderService.intimateErrToCollector("unable to install new agent files.",exporterStatusMap);
            return;
        }

        try {
            // A failure here only logs a warning, because the new files are already installed and
            // the upgrade counts as done.
            FileUtil.cleanDirectory(updateTempDir);
            updateTempDir.delete();
            JavaAgent.logger.info("javaagent update temporary directory cleaned. " + updateTempDir.getAbsolutePath());
        } catch (Exception e) {
            JavaAgent.logger.warn("unable to clean the javaagent update temporary directory. " + updateTempDir.getAbsolutePath());
        }


        // The version comes from the running agent's config, so it is the version being replaced.
        JavaAgent.logger.info("Agent successfully upgraded to the latest version from version: " + JavaAgentConfig.getAgentFullVersion());

    }

    private File createBackupDir() throws IOException {
        // Dots become underscores, so version 5.2.1 gives apminsight_javaagent_5_2_1; the mkdir
        // result is not checked, so an existing directory of that name is reused as is.
        String currAgentVersion = JavaAgentConfig.getAgentFullVersion().replace('.', '_');
        File backupDir = new File(apminsightHome, BACKUP_DIR_PREFIX + currAgentVersion);
        backupDir.mkdir();
        return backupDir;
    }

    private void packObsoleteFilesTo(File destDir) throws Exception {
        // The backup directory is both destinations, so the agent jar from agentLocation lands
        // beside the conf files and restoreObsoleteFilesFrom can read all four from one place.
        moveFiles(apminsightHome, agentLocation, destDir, destDir);
    }

    private void restoreObsoleteFilesFrom(File backupDir) throws Exception {
        // Both sources are backupDir because packing put all four files, including the agent jar,
        // into the same directory; the agent jar goes back to agentLocation.
        moveFiles(backupDir, backupDir, apminsightHome, agentLocation);
    }

    /**
     * Each file is copied first and deleted only after fileCopy returns without throwing. Files
     * that do not exist are skipped. conf, readme and the API jar are read from confSourceDir, and
     * the agent jar from agentSourceDir into agentToDir.
     */
    private static void moveFiles(File confSourceDir, File agentSourceDir, File toDir, File agentToDir) throws Exception {

        File confFile = new File(confSourceDir, "apminsight.conf");
        if (confFile.exists()) {
            FileUtil.fileCopy(confFile, new File(toDir, "apminsight.conf"), true);
            confFile.delete();
        }

        File readMeFile = new File(confSourceDir, AGENT_README_FILE_NAME);
        if (readMeFile.exists()) {
            FileUtil.fileCopy(readMeFile, new File(toDir, AGENT_README_FILE_NAME), true);
            readMeFile.delete();
        }

        File agentApiJarFile = new File(confSourceDir, AGENT_API_JAR_FILE_NAME);
        if (agentApiJarFile.exists()) {
            FileUtil.fileCopy(agentApiJarFile, new File(toDir, AGENT_API_JAR_FILE_NAME), true);
            agentApiJarFile.delete();
        }

        File agentFile = new File(agentSourceDir, AGENT_FILE_NAME);
        if (agentFile.exists()) {
            FileUtil.fileCopy(agentFile, new File(agentToDir, AGENT_FILE_NAME), true);
            agentFile.delete();
        }
    }

    private void installNewFiles() throws IOException {

        // Every entry in the temp directory except names ending in the agent jar name is copied
        // into the install home. If updateTempDir is not a directory, listFiles returns null and
        // the loop throws, which execute treats as an install failure.
        File[] files = updateTempDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File fileDir, String fileName) {
                return !fileName.endsWith(AGENT_FILE_NAME);
            }
        });

        for (File file : files) {
            FileUtil.fileCopy(file, new File(apminsightHome, file.getName()), true);
        }

        // The agent jar is copied last and goes to agentLocation rather than the install home.
        FileUtil.fileCopy(new File(updateTempDir, AGENT_FILE_NAME), new File(agentLocation, AGENT_FILE_NAME), true);
    }
}

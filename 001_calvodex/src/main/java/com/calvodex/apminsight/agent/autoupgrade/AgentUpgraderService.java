/*
 * Downloads an agent update archive, checks its size and SHA-256 checksum, unpacks it into a temp
 * directory under the install home and fills the new conf with the current conf's values. It then
 * hands an AgentUpgrader for those directories to JavaAgent through setAgentUpgrader rather than
 * running it. runTask is the entry point; a static flag turns away a second run while one is
 * active. The flag is cleared by resetDownloadInProgressFlag, which intimateErrToCollector calls
 * once a failure report is sent. Status goes to the collector either through DataExporterService,
 * inside the agent_update_info entry of statusDataMap, or straight to the agent service's
 * downloadupdate endpoint.
 */
package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.ondemand.OnDemandTask;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.SecurityUtil;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.calvodex.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AgentUpgraderService extends OnDemandTask implements AgentServiceConstants, JavaAgentConstants {
    public static final String UPDATE_FILE_NAME = "apminsight-javaagent.zip";
    /**
     * Compared in downloadUpdate with the size from JavaAgentUtil.convertBytesToMB; an archive
     * whose converted size is below 4 is rejected.
     */
    private static final long UPDATE_FILE_MIN_SIZE_IN_MB = 4;
    public static final String UPDATE_PROCESS_TEMP_DIR_NAME = "temp";

    private static final int READ_BUFFER_SIZE = 1024;
    /**
     * Static, so shared by every instance: set at the start of runTask and cleared only through
     * resetDownloadInProgressFlag.
     */
    private static boolean updateFileDownloadInProgress = false;
    /**
     * Upper bound on send attempts in both intimate methods.
     */
    private static final short MAX_RETRY_COLLECTOR = 3;

    private String downloadUrl;
    private String checksum;
    /**
     * Set only by the four-argument constructor; the intimate methods read it only when the data
     * exporter is enabled.
     */
    private Map<String, Object> statusDataMap;

    /**
     * When isChecksumValue is true the second argument is the checksum itself; otherwise it is a
     * URL that is fetched here, at construction, and the checksum stays null if that fetch fails.
     */
    public AgentUpgraderService(String downloadUrl, String checksumUrl, boolean isChecksumValue) {
        super("agent-update-service", OnDemandTask.TaskWeightage.LITE);
        this.downloadUrl = downloadUrl;
        this.checksum = isChecksumValue ? checksumUrl : getChecksumFromUrl(checksumUrl);
    }

    public AgentUpgraderService(String downloadUrl, String checksum, boolean isChecksumValue,Map<String, Object> statusDataMap) {
        this(downloadUrl, checksum, isChecksumValue);
        this.statusDataMap=statusDataMap;
    }

    /**
     * The response body, trimmed of surrounding whitespace, is the checksum; any exception is
     * logged and gives null. Only the response is closed, not the shared client.
     */
    private String getChecksumFromUrl(String checksumUrl) {
        String checksumValue = null;
        try {
            CloseableHttpClient client = JavaAgent.getInstance().getAgentService().getHttpClient();
            HttpGet httpGet = new HttpGet(checksumUrl);
            try (CloseableHttpResponse response = client.execute(httpGet)) {
                checksumValue = EntityUtils.toString(response.getEntity()).trim();
            }
        }catch (Exception e){
            JavaAgent.logger.log(Level.WARN,"Unable to get checksum value from url: "+checksumUrl,e);
        }
        return checksumValue;
    }

    private String getAgentUpdateDownloadUrl(String apmhost) {
        StringBuilder sb = new StringBuilder(apmhost);
        sb.append("/arh/");
        sb.append("downloadupdate");
        sb.append(JavaAgent.getInstance().getAgentService().getConnectionVitalQueryString(ContextInfoManager.getInstance().getDefaultContextInfo().getInstanceID()));
        return sb.toString();
    }

    @Override
    public void runTask() {

        // Checked and set with no locking; the flag is what keeps two downloads from writing the
        // same archive file.
        if (updateFileDownloadInProgress){
            JavaAgent.logger.warn("Duplicate AgentUpgraderService call. Another update file download is in progress..");
            return;
        }
        updateFileDownloadInProgress = true;

        JavaAgent.logger.info("AgentUpdateReceiver started.");

        // The archive is downloaded into this directory and the temp directory is made inside it,
        // so it must exist and be writable.
        File apminsightHomeDir = JavaAgentUtil.getAgentInstallDirectory();
        if (apminsightHomeDir == null || !apminsightHomeDir.exists() || !apminsightHomeDir.canWrite()) {
            String msg = "Javaagent update couldn't proceed!! Directory not exists (or) write permission disabled. ";
            msg += apminsightHomeDir != null ? apminsightHomeDir.getAbsolutePath() : "";
            JavaAgent.logger.fatal(msg);
            intimateErrToCollector(msg,statusDataMap);
            return;
        }

        try {
            downloadUpdate(apminsightHomeDir);
            JavaAgent.logger.info("javaagent update - downloaded successfully to " + apminsightHomeDir.getAbsolutePath());
        } catch (Exception e) {
            JavaAgent.logger.log(Level.FATAL, "javaagent update - download failed!", e);
            intimateErrToCollector("Javaagent download failed. Error saving the new agent. Refer logs for details",statusDataMap);
            return;
        }

        // Sent before extraction, so the collector can receive DOWNLOAD_SUCCESS and then an error
        // if a later step fails.
        intimateUpdateFileDownloadSuccessToCollector(statusDataMap);

        File tempDir = new File(apminsightHomeDir, UPDATE_PROCESS_TEMP_DIR_NAME);

        // A temp directory left by an earlier run is removed, so installNewFiles later copies only
        // files from this archive.
        if (tempDir.exists()) {
            try {
                FileUtil.cleanDirectory(tempDir);
                tempDir.delete();
                JavaAgent.logger.info("javaagent update - existing temporary directory deleted.");
            } catch (Exception e) {
                JavaAgent.logger.log(Level.ERROR, "unable to delete the existing temporary directory", e);
                intimateErrToCollector("unable to delete the existing temporary directory",statusDataMap);
                return;
            }
        }

        try {
            File updateFile = new File(apminsightHomeDir, UPDATE_FILE_NAME);
            FileUtil.unzip(updateFile, tempDir);
            JavaAgent.logger.info("javaagent update - unzipped to " + tempDir.getAbsolutePath());
            updateFile.delete();                                        //After extracting the conf and jar files deleting the update zip file.
        } catch (Exception e) {
            JavaAgent.logger.log(Level.ERROR, "javaagent update - unzipping to temp dir " + tempDir.getAbsolutePath() + " failed!", e);
            intimateErrToCollector("unzipping the update to temporary directory failed",statusDataMap);
            return;
        }

        try {
            // Fills the new conf in the temp dir with the values of the current conf; a conf
            // problem stops the upgrade here, so no conf without the user's settings is installed.
            updateNewConfFile(apminsightHomeDir, tempDir, "apminsight.conf");
            JavaAgent.logger.info("javaagent update - new conf files are filled in with right values");

        } catch (Exception e) {
            JavaAgent.logger.log(Level.ERROR, "javaagent update - updating new conf files failed.", e);
            intimateErrToCollector("failed to update new configuration files",statusDataMap);
            return;
        }

        // Checked separately from the install home because AgentUpgrader writes the agent jar
        // here.
        File agentLocation = JavaAgentUtil.getAgentJarDirPath();
        if (agentLocation == null || !agentLocation.exists() || !agentLocation.canWrite()) {
            String msg = "Javaagent update couldn't proceed!! Agent location directory not exists (or) write permission disabled. ";
            msg += (agentLocation != null) ? agentLocation.getAbsolutePath() : "";
            JavaAgent.logger.fatal(msg);
            intimateErrToCollector("agent located directory not exists or write permission disabled",statusDataMap);
            return;
        }

        // Only stored on JavaAgent; nothing here calls execute on it.
        AgentUpgrader upgrader = new AgentUpgrader(apminsightHomeDir, tempDir, agentLocation,statusDataMap);
        JavaAgent.getInstance().setAgentUpgrader(upgrader);
    }

    /**
     * The order is URL syntax check, then fresh empty archive file, then request, then streaming
     * the body, size check and checksum check. Any failure is thrown to runTask, which reports a
     * download failure.
     */
    private void downloadUpdate(File destDir) throws Exception {
        CloseableHttpClient client = JavaAgent.getInstance().getAgentService().getHttpClient();
        CloseableHttpResponse response = null;
        try{
            // validates the download url syntax
            new URI(downloadUrl);
        }catch (Exception e){
            JavaAgent.logger.warn("Invalid download url: " + downloadUrl +". Exception: " + e.getMessage());
            throw e;
        }
        File file = new File(destDir, UPDATE_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
        // Recreated empty before the request, so a request that fails leaves an empty archive
        // behind.
        file.createNewFile();

        try {
            HttpGet downloadRequest = new HttpGet(downloadUrl);
            response = client.execute(downloadRequest);
            JavaAgent.logger.info("[AgentUpdateReceiver] Downloading new version from " + downloadUrl);
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "Unable to download new agent version", e);
            throw e;
        }

        // The response is bound to a resource name so it is closed after the input stream and the
        // file stream, which close first in reverse order.
        try (CloseableHttpResponse downloaded = response; FileOutputStream fos = new FileOutputStream(file);
             InputStream is = response.getEntity().getContent()) {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }
        }

        // A 3.5 MB archive would be rejected if the conversion truncates to 3, and accepted only
        // if it rounds up to 4.
        long updateFileLengthInMB = JavaAgentUtil.convertBytesToMB(file.length());

        JavaAgent.logger.info("javaagent update - update file: " + file.getName() + " of size " + updateFileLengthInMB + "mb saved.");

        if (updateFileLengthInMB < UPDATE_FILE_MIN_SIZE_IN_MB) {
            // A smaller file cannot be a complete update archive
            throw new FatalException("downloaded agent file size less than expected size. Received file of size: " + updateFileLengthInMB +"MB");
        }

        // The hash is taken over the file as written to disk, after the size check has passed.
        if (!SecurityUtil.verifySHA256Checksum(file, checksum)) {
            JavaAgent.logger.warn("Javaagent Update - file SHA256 verification failed. Aborting agent update");
            throw new RuntimeException("SHA256 checksum validation failed. Agent update aborted");
        }
        JavaAgent.logger.debug("Checksum verification successful for the newly downloaded update");
    }

    /**
     * The existing conf is loaded as properties and written into the same-named conf in
     * confDestDir. A missing source conf returns at once and leaves the new conf as shipped; any
     * error is logged and rethrown to the caller.
     */
    public static void updateNewConfFile(File confSourceDir, File confDestDir, String confFileName) throws Exception {
        try {
            File source = new File(confSourceDir, confFileName);
            if (!source.exists()) {
                return;
            }
            File dest = new File(confDestDir, confFileName);
            FileUtil.refillPropertiesFile(dest, Utils.getContentAsProps(source), true);
        } catch (Exception e) {
            JavaAgent.logger.warn("Error while copying keys to new conf file", e);
            throw e;
        }
    }

    /**
     * Lets a later runTask start a new download.
     */
    public static void resetDownloadInProgressFlag(){
        AgentUpgraderService.updateFileDownloadInProgress =false;
        JavaAgent.logger.info("AgentUpgraderService - downloadInProgressFlag resetted.");
    }

    public static void intimateErrToCollector(final String errMessage,Map<String, Object> statusDataMap) {
            // Double-brace initialisation makes an anonymous LinkedHashMap subclass, so the keys
            // are sent in this insertion order.
            Map data = new LinkedHashMap() {{
                put("type", "Java");
                put("status-code", AgentUpgradeStatusCode.ERROR_OCCURRED.name());
                put("status-message", errMessage);
            }};
            // Up to three attempts, three seconds apart; the first send that does not throw resets
            // the flag and ends the loop. An interrupt during the pause restores the thread's
            // interrupt status and returns with the flag still set.
            for (short retry = 1; retry <= MAX_RETRY_COLLECTOR; retry++) {
                try {
                    if(JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()){
                        ((Map) statusDataMap.get("agent_update_info")).put("data", data);
                        DataExporterService.getInstance().sendData(ContextInfoManager.getInstance().getDefaultContextInfo(), "agent_update_available", statusDataMap);
                    }else {
                        JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "downloadupdate", data);
                    }
                    resetDownloadInProgressFlag();
                    break;
                } catch (Exception e) {
                    JavaAgent.logger.log(Level.FATAL, "couldn't able to intimate upgrade fail error to collector. Retrying("+retry+'/'+MAX_RETRY_COLLECTOR+") AgentUpgraderService downloadInProgressFlag not reset.", e);
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e2) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
    }

    public static void intimateUpdateFileDownloadSuccessToCollector(Map<String, Object> statusDataMap) {
        Map dataMap = new LinkedHashMap() {{
            put("type", "Java");
            put("status-code", AgentUpgradeStatusCode.DOWNLOAD_SUCCESS.name());
        }};
        // Unlike the error path there is no pause between attempts, and the loop ends after the
        // first send that does not throw.
        for (short retry = 1; retry <= MAX_RETRY_COLLECTOR; retry++) {
            try {
                if(JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()){
                    ((Map) statusDataMap.get("agent_update_info")).put("data", dataMap);
                    DataExporterService.getInstance().sendData(ContextInfoManager.getInstance().getDefaultContextInfo(), "agent_update_available", statusDataMap);
                }else {
                    JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "downloadupdate", dataMap);
                    resetDownloadInProgressFlag();
                }
                break;
            } catch (Exception e) {
                JavaAgent.logger.log(Level.WARN, "couldn't able to intimate collector about update file successful download. Retrying("+retry+'/'+MAX_RETRY_COLLECTOR+") AgentUpgraderService downloadInProgressFlag not reset.", e);
            }
        }
    }

    /**
     * Always returns false and does nothing else.
     */
    @Override
    public boolean abortTask() {
        return false;
    }
}

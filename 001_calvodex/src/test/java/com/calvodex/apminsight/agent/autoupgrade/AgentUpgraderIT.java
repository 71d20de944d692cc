/*
 * Runs a child JVM under a copy of the built agent jar placed in a temporary home, with a local
 * collector serving the update files. The child first tries an install against an agent file kept
 * in another folder. It then requests a zip with a wrong checksum, a non-zip with a right one, and
 * the zip with a right one. Afterwards the parent reads the stored download reports and inspects
 * home: a versioned backup of the old jar and readme, the new jar and readme, a merged conf, and
 * no temp folder.
 */
package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.calvodex.apminsight.agent.autoupgrade.AgentUpgrader.AGENT_FILE_NAME;
import static com.calvodex.apminsight.agent.autoupgrade.AgentUpgrader.AGENT_README_FILE_NAME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentUpgraderIT {

    /**
     * Runs under the agent, behind the licence check: an install that fails for an agent kept
     * outside its home, then an update with a wrong checksum, one that is no zip, then a right one.
     */
    public static class Upgrade {
        public static void main(String[] args) throws Exception {
            ContextInfoManager.getInstance().getDefaultContextInfo().setInstanceID("upgrade-it");
            File home = new File(System.getProperty("apminsight.home"));
            // The running agent's copy: this loader had loaded its own with JavaAgent's signatures.
            Class<?> upgrader = Class.forName(AgentUpgrader.class.getName(), true, null);
            // The upgrader gets home, a staging folder that does not exist, the file from the
            // third argument and a null map; the parent later expects that file unchanged and an
            // "unable to install new agent files." report.
            upgrader.getMethod("execute").invoke(upgrader.getConstructor(File.class, File.class, File.class, Map.class)
                    .newInstance(home, new File(home, "nothing-staged"), new File(args[2]), null));
            // The .wrong file holds a 64-digit hex number that is not the zip's digest, so this
            // request must not install anything.
            new AgentUpgraderService(args[0], args[0] + ".wrong", false).runTask();
            // The .bin file matches its checksum but cannot be unzipped, which gives the unzipping
            // failure report.
            new AgentUpgraderService(args[1], args[1] + ".sha256", false).runTask();
            // Only this request is expected to leave an update for installing, and System.exit
            // below starts the shutdown that installs it.
            new AgentUpgraderService(args[0], args[0] + ".sha256", false).runTask();
            System.exit(0);
        }
    }

    @Test
    void updateIsCheckedReportedAndInstalledAtShutdownWithABackup(@TempDir File home, @TempDir File collector, @TempDir File elsewhere) throws Exception {
        int port = StandIns.collector(collector);
        byte[] oldAgent = Files.readAllBytes(new File(System.getProperty("agent.jar")).toPath());
        Files.write(new File(home, AGENT_FILE_NAME).toPath(), oldAgent);
        Files.write(new File(home, AGENT_README_FILE_NAME).toPath(), "old readme".getBytes());
        Files.write(new File(elsewhere, AGENT_FILE_NAME).toPath(), "agent kept elsewhere".getBytes());
        Files.write(new File(home, "apminsight.conf").toPath(), ("license.key=test_licence_key\napplication.name=upgrade-it\n"
                + "apm.host=http://localhost:" + port + "\n").getBytes());
        // The agent takes no update under 4 MB.
        byte[] newAgent = new byte[5 << 20];
        // The fixed seed gives the same 5 << 20 bytes, 5 MiB, on every run.
        new Random(7).nextBytes(newAgent);
        File zip = new File(collector, "files/agent.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : new String[]{AGENT_README_FILE_NAME, "apminsight.conf", AGENT_FILE_NAME}) {
                out.putNextEntry(new ZipEntry(entry));
                // The update's conf has an empty application.name and a new key; the check further
                // down expects home's name kept and the new key added.
                out.write(entry.equals(AGENT_FILE_NAME) ? newAgent : entry.equals(AGENT_README_FILE_NAME) ? "new readme".getBytes() : "application.name=\nadded.key=1\n".getBytes());
            }
        }
        File notZip = new File(collector, "files/agent.bin");
        Files.write(notZip.toPath(), newAgent);
        for (File file : new File[]{zip, notZip}) {
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            // Writes the SHA-256 as 64 lowercase hex digits, zero-padded, into a .sha256 file
            // beside each update file.
            Files.write(new File(file.getPath() + ".sha256").toPath(), String.format("%064x", new BigInteger(1, sha)).getBytes());
        }
        Files.write(new File(zip.getPath() + ".wrong").toPath(), String.format("%064x", BigInteger.ONE).getBytes());

        // The child's -javaagent is the copy in home, so that copy is what gets replaced, and its
        // classpath is where Upgrade was loaded from.
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dapminsight.home=" + home,
                "-javaagent:" + new File(home, AGENT_FILE_NAME), "-cp", new File(Upgrade.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                Upgrade.class.getName(), "http://localhost:" + port + "/agent.zip", "http://localhost:" + port + "/agent.bin", elsewhere.getPath()).inheritIO().start();
        assertTrue(app.waitFor(60, TimeUnit.SECONDS));

        String reports = StandIns.stored(collector, "downloadupdate");
        assertTrue(reports.contains("\"status-code\":\"ERROR_OCCURRED\""), reports);
        assertTrue(reports.contains("\"status-message\":\"unzipping the update to temporary directory failed\""), reports);
        assertTrue(reports.contains("\"status-message\":\"unable to install new agent files.\""), reports);
        assertEquals("agent kept elsewhere", StandIns.read(new File(elsewhere, AGENT_FILE_NAME)));
        // Splitting with limit -1 gives one more piece than there are matches, so 3 means exactly
        // two DOWNLOAD_SUCCESS reports.
        assertEquals(3, reports.split("DOWNLOAD_SUCCESS", -1).length, reports);
        // The backup folder name uses the running agent's full version with dots turned into
        // underscores, e.g. 1.2.3 gives apminsight_javaagent_1_2_3.
        File backup = new File(home, "apminsight_javaagent_" + JavaAgentConfig.getAgentFullVersion().replace('.', '_'));
        assertArrayEquals(oldAgent, Files.readAllBytes(new File(backup, AGENT_FILE_NAME).toPath()));
        assertEquals("old readme", StandIns.read(new File(backup, AGENT_README_FILE_NAME)));
        assertArrayEquals(newAgent, Files.readAllBytes(new File(home, AGENT_FILE_NAME).toPath()));
        assertEquals("new readme", StandIns.read(new File(home, AGENT_README_FILE_NAME)));
        String conf = StandIns.read(new File(home, "apminsight.conf"));
        assertTrue(conf.contains("added.key=1") && conf.contains("application.name=upgrade-it"), conf);
        assertFalse(new File(home, "temp").exists());
    }
}

/*
 * Runs JulApp in a separate JVM with the agent jar attached and checks that
 * java.util.logging.Logger is woven without breaking the app. The temp home gets an
 * apminsight.conf with a free-port host and debug logging, plus an instrumentation.conf naming
 * JulApp's work method. The child's stdout is captured, stderr goes to a file, and the agent log
 * is read from the logs folder under the home.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.example.JulApp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaUtilLoggingIT {

    @Test
    void jdkLoggerIsWovenAndItsCallsReachTheAgent(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("apminsight.conf"), "license.key=test_licence_key\napplication.name=jul-it\napm.host=http://localhost:"
                + StandIns.freePort() + "\n" + LoggingConstants.LOG_LEVEL + "=debug\n");
        Files.writeString(home.resolve("instrumentation.conf"), JulApp.class.getName() + "=work\n");
        String appClasses = new File(JulApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dapminsight.home=" + home,
                "-javaagent:" + System.getProperty("agent.jar"), "-cp", appClasses, JulApp.class.getName())
                .redirectError(home.resolve("stderr.txt").toFile()).start();
        // Reading stdout to its end before waitFor keeps the child from blocking on a full pipe.
        String out = new String(app.getInputStream().readAllBytes());
        assertTrue(app.waitFor(60, TimeUnit.SECONDS));

        String err = Files.readString(home.resolve("stderr.txt"));
        // A non-zero exit prints stderr as the failure message.
        assertEquals(0, app.exitValue(), err);
        assertEquals("work done", out.trim());
        assertFalse(err.contains("NoClassDefFoundError"), err);
        String log = Files.readString(home.resolve("logs/apminsight-javaagent.log"));
        assertTrue(log.contains("Instrumented java/util/logging/Logger "), log);
        // This debug line shows that a Logger.log call reached the agent, which could not record
        // it in this run.
        assertTrue(log.contains("java/util/logging/Logger.log unable to record the logging"), log);
    }
}

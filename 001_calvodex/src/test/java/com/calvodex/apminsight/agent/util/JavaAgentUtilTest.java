/*
 * Writes a small apminsight.conf, runs encryptSensitiveData on it, and reads it back both as text
 * and through Utils.getContentAsProps. The licence key must decrypt with no key, and the proxy
 * password only with the plaintext licence key. Comments and other settings must survive. A second
 * run must leave the file byte for byte unchanged, so values already encrypted are not encrypted
 * again.
 */
package com.calvodex.apminsight.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaAgentUtilTest {

    @Test
    void encryptsLicenseKeyAndProxyPasswordOnceKeepingTheFile(@TempDir File dir) throws Exception {
        File conf = new File(dir, "apminsight.conf");
        // In the file the password reads p\\w, which properties parsing turns into p\w, the value
        // expected after decryption.
        Files.write(conf.toPath(), ("# licence\nlicense.key=eu_abc123\n\n#proxy.server.host=\n"
                + "proxy.auth.password = p\\\\w\napplication.name=Shop\n").getBytes(StandardCharsets.UTF_8));

        JavaAgentUtil.encryptSensitiveData(conf);
        String first = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        Properties props = Utils.getContentAsProps(conf);
        String key = props.getProperty("license.key");
        String password = props.getProperty("proxy.auth.password");

        // The rewritten file uses the platform line separator, so the expected prefix is converted
        // before comparing.
        assertTrue(first.startsWith("# licence\nlicense.key=".replace("\n", System.lineSeparator())));
        assertTrue(first.contains("#proxy.server.host="));
        assertNotEquals("eu_abc123", key);
        assertEquals("eu_abc123", SecurityUtil.decryptString(key, null, null));
        assertEquals("p\\w", SecurityUtil.decryptString(password, "eu_abc123", null));
        assertThrows(IllegalArgumentException.class, () -> SecurityUtil.decryptString(password, null, null));
        assertEquals("Shop", props.getProperty("application.name"));

        JavaAgentUtil.encryptSensitiveData(conf);
        assertEquals(first, new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
    }
}

/*
 * Hashes a small file's bytes with SHA-256 into lower-case hex. verifySHA256Checksum must accept
 * that digest, also in upper case followed by a file name as checksum listings write it. It must
 * reject a wrong digest and null.
 */
package com.calvodex.apminsight.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecurityUtilTest {

    @Test
    void checksumAcceptsTheFilesDigestOnly(@TempDir File dir) throws Exception {
        File zip = new File(dir, "apminsight-javaagent.zip");
        byte[] content = "agent update".getBytes("UTF-8");
        Files.write(zip.toPath(), content);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
            hex.append(String.format("%02x", b));
        }

        assertTrue(SecurityUtil.verifySHA256Checksum(zip, hex.toString()));
        assertTrue(SecurityUtil.verifySHA256Checksum(zip, hex.toString().toUpperCase() + "  apminsight-javaagent.zip\n"));
        // Same length as the real digest but shifted by one character, so only the digits differ.
        assertFalse(SecurityUtil.verifySHA256Checksum(zip, hex.substring(1) + "0"));
        assertFalse(SecurityUtil.verifySHA256Checksum(zip, null));
    }
}

package com.calvodex.apminsight.agent.util;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Settings values are stored as Base64 of (12-byte IV + AES-GCM ciphertext and tag). The AES key is
 * the first 16 bytes of SHA-256 of the secret, or of a fixed agent key when no secret is given.
 * GCM authenticates, so decrypting a plain value, or one made with another secret, throws.
 */
public class SecurityUtil {
    private static final String AGENT_KEY = "apminsight-javaagent-settings";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encryptString(String value, String secret, Object unused) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(secret), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Throws IllegalArgumentException when the value is not one that encryptString made with this
     * secret.
     */
    public static String decryptString(String value, String secret, Object unused) {
        try {
            byte[] data = Base64.getDecoder().decode(value.trim());
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, getKey(secret), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an encrypted value", e);
        }
    }

    private static SecretKeySpec getKey(String secret) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((secret != null ? secret : AGENT_KEY).getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    /**
     * The checksum is a hex SHA-256 digest, or a checksum file's content whose first token is one.
     */
    public static boolean verifySHA256Checksum(File file, String checksum) {
        if (StringUtils.isEmptyString(checksum) || file == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(checksum.trim().split("\\s+")[0]);
        } catch (Exception e) {
            return false;
        }
    }
}

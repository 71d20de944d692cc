package com.calvodex.apminsight.agent.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Ids in the W3C traceparent form: span ids of 16 and trace ids of 32 lower-case hex digits.
 */
public class UUIDGenerator {

    public static String generateSpanID() {
        return toHex(ThreadLocalRandom.current().nextLong());
    }

    public static String generateTraceID() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return toHex(random.nextLong()) + toHex(random.nextLong());
    }

    private static String toHex(long value) {
        String hex = Long.toHexString(value);
        return "0000000000000000".substring(hex.length()) + hex;
    }
}

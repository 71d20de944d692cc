package com.calvodex.apminsight.agent.util;

public class SensitiveDataMasker {

    /**
     * Keeps the first and last characters and masks the rest with '*'; a value too short to keep
     * both is masked whole.
     */
    public static String partiallyMaskString(String value, int visibleStart, int visibleEnd) {
        if (value == null) {
            return null;
        }
        int length = value.length();
        StringBuilder masked = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            boolean visible = length > visibleStart + visibleEnd && (i < visibleStart || i >= length - visibleEnd);
            masked.append(visible ? value.charAt(i) : '*');
        }
        return masked.toString();
    }
}

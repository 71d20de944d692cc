/*
 * Null-tolerant string helpers for emptiness checks, truncation, integer parsing, whitespace
 * removal and comparing an object's text with a string.
 */
package com.calvodex.apminsight.agent.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    /**
     * True for null and for strings of whitespace only.
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static String truncateString(String str, int maxLength) {
        // A string of exactly maxLength characters is returned as is; ("abcdef", 3) gives "abc".
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    /**
     * Keeps at most maxValues values, each cut to maxValueLength characters.
     */
    public static List<String> truncateStringListWithValueSize(List<String> values, int maxValues, int maxValueLength) {
        if (values == null) {
            return null;
        }
        List<String> truncated = new ArrayList<String>(Math.min(values.size(), maxValues));
        for (String value : values) {
            // Stops once maxValues values are kept: 5 values with maxValues 3 keep the first 3,
            // each cut by truncateString.
            if (truncated.size() >= maxValues) {
                break;
            }
            truncated.add(truncateString(value, maxValueLength));
        }
        return truncated;
    }

    /**
     * Null when the text is not an integer.
     */
    public static Integer getAsInteger(String str) {
        try {
            // Trimming lets " 42 " parse as 42; a null str throws NullPointerException inside the
            // try, so it also gives null.
            return Integer.valueOf(str.trim());
        } catch (Exception e) {
            return null;
        }
    }

    public static String removeAllWhiteSpaces(String str) {
        // The pattern \s removes spaces, tabs and line breaks anywhere in the string, not only at
        // its ends.
        return str == null ? null : str.replaceAll("\\s", "");
    }

    public static boolean isEquals(Object obj, String str) {
        // Comparison is on toString, so Integer 5 equals "5", and null matches only null.
        return obj == null ? str == null : obj.toString().equals(str);
    }
}

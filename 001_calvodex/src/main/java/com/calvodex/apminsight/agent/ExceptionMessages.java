package com.calvodex.apminsight.agent;

import java.text.MessageFormat;

public class ExceptionMessages {

    /**
     * Fills {0}, {1}, ... of the pattern with the arguments in order.
     */
    public static String getMessage(String pattern, Object[] args) {
        return MessageFormat.format(pattern, args);
    }
}

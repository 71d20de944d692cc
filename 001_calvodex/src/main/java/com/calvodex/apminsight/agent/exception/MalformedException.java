package com.calvodex.apminsight.agent.exception;

/**
 * A reply that cannot be read.
 */
public class MalformedException extends Exception {

    public MalformedException(String message, Throwable cause) {
        super(message, cause);
    }
}

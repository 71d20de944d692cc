package com.calvodex.apminsight.agent.exception;

/**
 * A failure that ends the current collector exchange.
 */
public class FatalException extends Exception {

    public FatalException(String message) {
        super(message);
    }

    public FatalException(String message, Throwable cause) {
        super(message, cause);
    }
}

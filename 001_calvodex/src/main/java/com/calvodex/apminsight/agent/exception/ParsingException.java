package com.calvodex.apminsight.agent.exception;

/**
 * A collector reply whose response code stops further processing.
 */
public class ParsingException extends RuntimeException {

    public ParsingException(String message) {
        super(message);
    }
}

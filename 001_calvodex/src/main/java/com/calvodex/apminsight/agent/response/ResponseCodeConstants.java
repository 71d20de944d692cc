package com.calvodex.apminsight.agent.response;

/**
 * Types of the collector's response codes: a severe code refuses the agent, a message code informs
 * it or tells it what to do.
 */
public interface ResponseCodeConstants {
    int RESPONSE_SEVERE = 1;
    int RESPONSE_MESSAGE = 2;
}

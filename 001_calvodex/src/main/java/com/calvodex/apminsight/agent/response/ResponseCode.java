/*
 * A fixed list of numeric response codes, each paired with a readable message and a type, either
 * RESPONSE_SEVERE or RESPONSE_MESSAGE from the implemented constants interface.
 */
package com.calvodex.apminsight.agent.response;

/**
 * Constants are declared by group, not in numeric order: 100, the 7xx license codes, the 9xx
 * agent-control and config codes, then the 60x request and transaction codes.
 */
public enum ResponseCode implements ResponseCodeConstants {
    INSTANCE_ADD_FAILED_ADMINSERVER(100, "Instance cannot be added in Admin Server. Point agent to a Managed Server",RESPONSE_SEVERE),
    LICENSE_OK(700,"License check successfully completed.",RESPONSE_MESSAGE),
    LICENSE_EXPIRED(701, "License expired. Kindly update license!", RESPONSE_SEVERE),
    LICENSE_INSTANCES_EXCEEDED(702, "Number of instances supported for this license exceeds the limit.", RESPONSE_SEVERE),
    INSTANCE_ADD_FAILED(703, "Internal server error occured while evaluating license. Try to connect after sometime.",RESPONSE_MESSAGE),
    INSUFFICIENT_CREDITS(704,"Insufficient credits in user account!", RESPONSE_SEVERE),

    DELETE_AGENT(900, "Delete the agent.",RESPONSE_MESSAGE),
    INVALID_AGENT(901, "Invalid agent.",RESPONSE_MESSAGE),
    UNMANAGE_AGENT(910, "Unmanage the agent.",RESPONSE_MESSAGE),
    MANAGE_AGENT(911, "Manage the agent.",RESPONSE_MESSAGE),
    MAINTENANCE_MODE(912, "Application under Maintenance.",RESPONSE_MESSAGE),

    AGENT_COFIG_UPDATED(920,"Agent config updated.",RESPONSE_MESSAGE),
    NEW_LICENSE_KEY(921,"New License key",RESPONSE_MESSAGE),

    INVALID_REQUEST(600,"Invalid request received from agent.",RESPONSE_MESSAGE),
    CONFIG_UNAVAILABLE(601,"Configuration unavailable at exporter.",RESPONSE_MESSAGE),

    TXN_DROPPED(602,"Transaction dropped due to user configuration.",RESPONSE_MESSAGE),
    TXN_SAMPLED(603,"Transaction sampled by sampling factor.",RESPONSE_MESSAGE);


    /**
     * These hold the constructor arguments unchanged; nothing in this enum looks a constant up by
     * its numeric code.
     */
    private final Integer responseCodeInt;
    private final String responseMessage;
    private final Integer responseType;

    ResponseCode(Integer responseCode, String responseMessage, Integer responseType) {
        this.responseCodeInt = responseCode;
        this.responseMessage = responseMessage;
        this.responseType = responseType;
    }

    public Integer getResponseCode() {
        return this.responseCodeInt;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Integer getResponseCodeType() {
        return responseType;
    }

    @Override
    public String toString() {
        // Returns the numeric code rather than the constant name, so LICENSE_OK prints as 700 in
        // logs or string concatenation.
        return this.getResponseCode().toString();
    }
}

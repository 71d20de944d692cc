package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.response.ResponseCode;
import com.calvodex.apminsight.agent.response.ResponseCodeConstants;

/**
 * Acts on the response-code of a collector reply (or the instance.status of an exporter reply).
 */
public class ResponseCodeHandler {

    /**
     * The ResponseCode with the given code, or null for an unknown one.
     */
    public static ResponseCode getResponseCode(Integer code) {
        for (ResponseCode responseCode : ResponseCode.values()) {
            if (responseCode.getResponseCode().equals(code)) {
                return responseCode;
            }
        }
        return null;
    }

    /**
     * Returns whether the reply may be processed further. Severe codes (licence expired, instances
     * exceeded, insufficient credits, admin server) refuse the agent; a licence evaluation error,
     * an invalid agent and an invalid or unconfigured exporter request also stop processing, so
     * the caller retries later. Delete, unmanage and manage change the context's state.
     */
    public static boolean processResponseCode(ContextInfo contextInfo, Integer code) {
        ResponseCode responseCode = getResponseCode(code);
        if (responseCode == null) {
            JavaAgent.logger.warn("[ResponseCodeHandler] Unknown response code {} for context '{}'. Ignored.", code, contextInfo.getContextName());
            return true;
        }
        if (responseCode.getResponseCodeType() == ResponseCodeConstants.RESPONSE_SEVERE) {
            JavaAgent.logger.error("[ResponseCodeHandler] Context '{}' refused. {}: {}", contextInfo.getContextName(), code, responseCode.getResponseMessage());
            return false;
        }
        JavaAgent.logger.info("[ResponseCodeHandler] Context '{}'. {}: {}", contextInfo.getContextName(), code, responseCode.getResponseMessage());
        switch (responseCode) {
            case DELETE_AGENT:
                // The first delete starts the clock of the send back-off; repeats keep it.
                if (contextInfo.getInstanceState() != AgentState.MARKED_FOR_DELETE) {
                    contextInfo.agentMarkedForDeleteTime = System.currentTimeMillis();
                    contextInfo.setAgentState(AgentState.MARKED_FOR_DELETE);
                }
                return true;
            case UNMANAGE_AGENT:
                contextInfo.setAgentState(AgentState.UNMANAGED);
                return true;
            case MANAGE_AGENT:
                contextInfo.setAgentState(AgentState.MANAGED);
                return true;
            case INSTANCE_ADD_FAILED:
            case INVALID_AGENT:
            case INVALID_REQUEST:
            case CONFIG_UNAVAILABLE:
                return false;
            default:
                return true;
        }
    }
}

package com.calvodex.apminsight.agent.agentupgrade;

/**
 * Status codes of the agent upgrade, sent by name under "status-code".
 */
public enum AgentUpgradeStatusCode {
    AGENT_REQUEST, DOWNLOAD_SUCCESS, ERROR_OCCURRED
}

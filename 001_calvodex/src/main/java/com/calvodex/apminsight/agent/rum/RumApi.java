package com.calvodex.apminsight.agent.rum;

/**
 * Holds the RUM script snippet given by the settings (webtransaction.rum.snippet).
 */
public class RumApi {
    private volatile String rumSnippet;

    public void setRUMSnippet(String rumSnippet) {
        this.rumSnippet = rumSnippet;
    }

    public String getRUMSnippet() {
        return rumSnippet;
    }
}

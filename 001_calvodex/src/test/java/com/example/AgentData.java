package com.example;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metrics.data.transport.MetricDataDispatcher;

/** How the test apps end: the agent sends its data at once, then what is still open is closed. */
final class AgentData {
    private AgentData() {
    }

    static void sendAndExit(AutoCloseable... open) throws Exception {
        send();
        for (AutoCloseable resource : open) {
            resource.close();
        }
        System.exit(0);
    }

    /** One upload of the agent's data, at once. */
    static void send() throws Exception {
        Thread.sleep(2000);
        // The agent's own JavaAgent is the bootstrap loader's: this loader has a copy of its own.
        Class<?> agent = Class.forName(JavaAgent.class.getName(), true, null);
        ((Runnable) MetricDataDispatcher.class.getConstructor(agent).newInstance(agent.getMethod("getInstance").invoke(null))).run();
    }
}

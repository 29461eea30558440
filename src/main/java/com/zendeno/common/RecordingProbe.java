/*
 * Lists the probe kinds an automated recording can collect, each pairing a label for display with
 * the agent option that switches it on; the custom entry maps to the one option that covers all
 * custom probes.
 */
package com.zendeno.common;

import com.zendeno.agent.AgentOption;

/**
 * Probes whose data an automated recording can collect.
 */
public enum RecordingProbe {
    JDBC("JDBC", AgentOption.JDBC),
    JPA("JPA/Hibernate", AgentOption.JPA),
    HTTP_SERVER("HTTP server", AgentOption.HTTP_SERVER),
    HTTP_CLIENT("HTTP client", AgentOption.HTTP_CLIENT),
    SOCKETS("Sockets", AgentOption.SOCKETS),
    FILES("Files", AgentOption.FILES),
    CUSTOM("Custom probes", AgentOption.ALL_CUSTOM);

    private final String displayName;
    private final AgentOption agentOption;

    RecordingProbe(String displayName, AgentOption agentOption) {
        this.displayName = displayName;
        this.agentOption = agentOption;
    }

    public String getDisplayName() {
        return displayName;
    }

    public AgentOption getAgentOption() {
        return agentOption;
    }
}

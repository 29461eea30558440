package com.zendeno.agent;

/**
 * Agent options that switch on the recording of a probe. ALL_CUSTOM stands for all custom probes
 * and is never offered as a single recording type.
 */
public enum AgentOption {
    /**
     * A constant added here without its own case in AgentOptions gets the alias custom.
     */
    JDBC, JPA, HTTP_SERVER, HTTP_CLIENT, SOCKETS, FILES, ALL_CUSTOM
}

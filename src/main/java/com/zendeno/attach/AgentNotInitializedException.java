package com.zendeno.attach;

/**
 * The profiling agent was loaded into the target JVM but failed to start.
 */
public class AgentNotInitializedException extends Exception {
    /**
     * AttachSession passes on the message of the attach API's AgentInitializationException.
     */
    public AgentNotInitializedException(String message) {
        super(message);
    }
}

package com.zendeno.attach;

/**
 * The target JVM does not support attaching.
 */
public class AgentNotSupportedException extends Exception {
    /**
     * AttachSession passes the attach API's AttachNotSupportedException as the cause.
     */
    public AgentNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}

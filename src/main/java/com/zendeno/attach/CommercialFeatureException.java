package com.zendeno.attach;

/**
 * The target JVM needs its commercial features unlocked for the requested operation.
 */
public class CommercialFeatureException extends Exception {
    /**
     * The message is the matching one from the cause chain; the cause is the original exception.
     */
    public CommercialFeatureException(String message, Throwable cause) {
        super(message, cause);
    }
}

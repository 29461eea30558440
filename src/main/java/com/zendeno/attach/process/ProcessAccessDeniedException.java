package com.zendeno.attach.process;

import java.io.IOException;

/**
 * The process exists, but its data cannot be read by this user.
 */
public class ProcessAccessDeniedException extends IOException {
    /**
     * As an IOException it fits lookup's declared exception; callers catch it first to tell it
     * apart.
     */
    public ProcessAccessDeniedException(String message) {
        super(message);
    }
}

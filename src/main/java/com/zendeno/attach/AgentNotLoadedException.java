/*
 * Exception for an agent that could not be loaded, carrying an optional native library directory
 * and extra error lines. getAdditionalErrors never returns null, while getNativeLibDirectory
 * returns whatever was passed, null included.
 */
package com.zendeno.attach;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The target JVM could not load the profiling agent.
 */
public class AgentNotLoadedException extends Exception {
    private final File nativeLibDirectory;
    private final List<String> additionalErrors;

    public AgentNotLoadedException(String message, File nativeLibDirectory, List<String> additionalErrors) {
        super(message);
        this.nativeLibDirectory = nativeLibDirectory;
        // A null list is stored as an immutable empty list, so callers can iterate it without a
        // null check.
        this.additionalErrors = additionalErrors != null ? additionalErrors : Collections.emptyList();
    }

    public File getNativeLibDirectory() {
        return nativeLibDirectory;
    }

    public List<String> getAdditionalErrors() {
        return additionalErrors;
    }
}

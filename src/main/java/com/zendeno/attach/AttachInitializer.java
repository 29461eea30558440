/*
 * Checks, before any attach work, that the JDK attach API can be loaded in this runtime. If it
 * cannot, throws an InitializationException that pairs a short reason with a remedy naming the
 * runtime's java.home.
 */
package com.zendeno.attach;

import com.zendeno.agent.util.PlatformUtils;

/**
 * Checks that the JDK attach API can be used from this process.
 */
public class AttachInitializer {
    public static void initialize() throws InitializationException {
        if (!PlatformUtils.isAttachSupported()) {
            throw new InitializationException("The attach API is not available in this Java runtime.",
                    "The module jdk.attach is missing in " + System.getProperty("java.home") + ". Run the tool with a JDK.");
        }
    }

    /**
     * getMessage holds only the short reason; the remedy text is read separately through
     * getDetail.
     */
    public static class InitializationException extends Exception {
        private final String detail;

        public InitializationException(String message, String detail) {
            super(message);
            this.detail = detail;
        }

        public String getDetail() {
            return detail;
        }
    }
}

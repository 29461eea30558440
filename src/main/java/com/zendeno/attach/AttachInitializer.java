package com.zendeno.attach;

/**
 * Checks that the JDK attach API can be used from this process.
 */
public class AttachInitializer {
    public static void initialize() throws InitializationException {
        throw new UnsupportedOperationException("[jvms]");
    }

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

package com.zendeno.attach;

/**
 * Windows calls of the attach tools.
 */
public class Win32Helper {
    public static String getShortPathName(String path) {
        throw new UnsupportedOperationException("[helper]");
    }

    public static int runElevated(String executable, String arguments, String workingDirectory, int showCommand) throws LaunchException {
        throw new UnsupportedOperationException("[helper]");
    }

    public static boolean hasSystemAccess(String path) {
        throw new UnsupportedOperationException("[helper]");
    }

    public static class LaunchException extends Exception {
        public LaunchException(String message) {
            super(message);
        }
    }
}

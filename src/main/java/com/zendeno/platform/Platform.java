package com.zendeno.platform;

/**
 * The operating system this process runs on, read from the os.name system property.
 */
public class Platform {
    /**
     * This is lowercased once at class load. A missing os.name becomes empty and matches neither
     * check.
     */
    private static final String osName = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return osName.startsWith("windows");
    }

    public static boolean isMacOs() {
        return osName.startsWith("mac");
    }
}

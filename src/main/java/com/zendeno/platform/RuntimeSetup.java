package com.zendeno.platform;

/**
 * Settings of this runtime for the command line tools, which never open a window.
 */
public class RuntimeSetup {
    public static void configure() {
        // This takes effect only if set before AWT first checks headless mode.
        System.setProperty("java.awt.headless", "true");
    }
}

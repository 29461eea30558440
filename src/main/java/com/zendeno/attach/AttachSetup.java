package com.zendeno.attach;

/**
 * Prepares a process that installs or runs the attach tools.
 */
public class AttachSetup {
    /**
     * Makes sure that the native library directory of this platform exists, so that the installer
     * copies it with the distribution and the tools find it.
     */
    public static void prepare() {
        // mkdirs returns false when the directory already exists; the result is ignored.
        NativeLibraries.getDirectory().mkdirs();
    }
}

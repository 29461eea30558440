package com.zendeno.agent.util;

/**
 * What this runtime offers for attaching to other JVMs.
 */
public class PlatformUtils {
    /**
     * The JDK attach API lives in the jdk.attach module, which a plain JRE lacks.
     */
    public static boolean isAttachSupported() {
        // Throwable is caught, so a linkage error while loading the class also counts as
        // unsupported.
        try {
            Class.forName("com.sun.tools.attach.VirtualMachine");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}

package com.zendeno.cli;

/**
 * Network settings of this JVM.
 */
public class PlatformArchitecture {
    public static boolean isIPv6Preferred() {
        // True only when the property is "true", in any case; unset means false.
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }
}

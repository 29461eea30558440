package com.zendeno.agent.util;

public class PlatformUtils {
    public static boolean isAttachSupported() {
        throw new UnsupportedOperationException("[jvms]");
    }
}

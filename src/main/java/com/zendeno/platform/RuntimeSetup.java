package com.zendeno.platform;

public class RuntimeSetup {
    public static void configure() {
        throw new UnsupportedOperationException("[jvms]");
    }
}

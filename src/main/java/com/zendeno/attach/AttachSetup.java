package com.zendeno.attach;

public class AttachSetup {
    public static void prepare() {
        throw new UnsupportedOperationException("[helper]");
    }
}

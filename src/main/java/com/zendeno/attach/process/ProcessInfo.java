package com.zendeno.attach.process;

/**
 * A JVM process found in the hsperfdata directory.
 */
public class ProcessInfo {
    public int getPid() {
        throw new UnsupportedOperationException("[jvms]");
    }
}

package com.zendeno.attach.process;

import java.io.File;
import java.io.IOException;

/**
 * The hsperfdata directories where HotSpot JVMs announce themselves.
 */
public class HsperfRegistry {
    public static final ProcessTable processTable = new ProcessTable();

    public static File directory() {
        throw new UnsupportedOperationException("[jvms]");
    }

    public static class ProcessTable {
        public ProcessInfo lookup(int pid) throws IOException {
            throw new UnsupportedOperationException("[jvms]");
        }
    }
}

package com.zendeno.attach;

import java.util.List;

/**
 * Finds JVM processes in the operating system's process list.
 */
public class VmDiscovery {
    public static List<RemoteVm> findVms(String user, boolean perfDataOnly) {
        throw new UnsupportedOperationException("[jvms]");
    }
}

package com.zendeno.attach;

import com.zendeno.attach.process.HsperfRegistry;
import com.zendeno.attach.process.ProcessInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds JVM processes in the operating system's process list, which also holds the JVMs that write
 * no hsperfdata (-XX:-UsePerfData).
 */
public class VmDiscovery {
    /**
     * @param user         only the processes of this user, or of every user when null
     * @param perfDataOnly only the JVMs that have a hsperfdata file
     */
    public static List<RemoteVm> findVms(String user, boolean perfDataOnly) {
        List<RemoteVm> result = new ArrayList<>();
        ProcessHandle.allProcesses().forEach(process -> {
            ProcessHandle.Info info = process.info();
            // A process whose command is not reported gets an empty name and never matches.
            String command = info.command().orElse("");
            String name = new File(command).getName();
            // Only the java launcher is matched, so a JVM started through another executable is
            // not found.
            if ((name.equals("java") || name.equals("java.exe"))
                    && (user == null || user.equals(info.user().orElse(null)))
                    && (!perfDataOnly || hasPerfData(process.pid()))) {
                result.add(new RemoteVm((int) process.pid(), ProcessInfo.nameOf(process)));
            }
        });
        return result;
    }

    private static boolean hasPerfData(long pid) {
        // The hsperfdata file is named after the pid. All users' directories are searched,
        // whatever the user filter.
        for (File dir : HsperfRegistry.userDirectories(null)) {
            if (new File(dir, String.valueOf(pid)).isFile()) {
                return true;
            }
        }
        return false;
    }
}

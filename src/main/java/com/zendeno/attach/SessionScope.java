/*
 * Collects a SessionRecord for each live JVM whose hsperfdata file lies in the scanned
 * directories. CURRENT_SESSION_ONLY scans only this user's directory and ALL_SESSIONS scans every
 * user's directory. Each file is checked for a live process before its pid and name are recorded.
 */
package com.zendeno.attach;

import com.zendeno.attach.process.HsperfRegistry;
import com.zendeno.attach.process.ProcessInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Lists the live JVMs whose hsperfdata files lie under the hsperfdata directory: those of this user
 * only, or those of all users.
 */
public class SessionScope {
    public enum SessionScopeType {
        ALL_SESSIONS, CURRENT_SESSION_ONLY
    }

    public static List<SessionRecord> list(SessionScopeType type) {
        String user = type == SessionScopeType.CURRENT_SESSION_ONLY ? System.getProperty("user.name") : null;
        List<SessionRecord> result = new ArrayList<>();
        for (File dir : HsperfRegistry.userDirectories(user)) {
            File[] files = dir.listFiles();
            // listFiles returns null for an unreadable path or a non-directory, so such entries
            // are skipped.
            if (files != null) {
                for (File file : files) {
                    // A file for which liveProcess finds no process adds nothing.
                    Optional<ProcessHandle> process = HsperfRegistry.liveProcess(file);
                    if (process.isPresent()) {
                        // The long pid is narrowed to int here.
                        result.add(new SessionRecord((int) process.get().pid(), ProcessInfo.nameOf(process.get())));
                    }
                }
            }
        }
        return result;
    }
}

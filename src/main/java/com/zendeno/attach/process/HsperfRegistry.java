package com.zendeno.attach.process;

import com.zendeno.attach.util.TempDirUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The hsperfdata_[user] directories where HotSpot JVMs announce themselves with a file named after
 * their pid.
 */
public class HsperfRegistry {
    public static final String PREFIX = "hsperfdata_";
    /**
     * One shared table for all lookups.
     */
    public static final ProcessTable processTable = new ProcessTable();

    public static File directory() {
        return TempDirUtil.getTempDir();
    }

    /**
     * The hsperfdata directories of all users, or of the given user only.
     */
    public static List<File> userDirectories(String user) {
        List<File> result = new ArrayList<>();
        // With a null user, every entry starting with the prefix matches; otherwise the name must
        // match exactly. listFiles gives null for a missing or unreadable directory, which yields
        // an empty list.
        File[] dirs = directory().listFiles((dir, name) -> user == null ? name.startsWith(PREFIX) : name.equals(PREFIX + user));
        if (dirs != null) {
            for (File dir : dirs) {
                // Matching entries that are plain files are skipped.
                if (dir.isDirectory()) {
                    result.add(dir);
                }
            }
        }
        return result;
    }

    /**
     * Files of processes that are no longer alive are left out.
     */
    public static Optional<ProcessHandle> liveProcess(File perfDataFile) {
        try {
            // Only names that are decimal pids count; other files give empty, as does a pid with
            // no running process.
            return ProcessHandle.of(Long.parseLong(perfDataFile.getName())).filter(ProcessHandle::isAlive);
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    public static class ProcessTable {
        /**
         * @throws FileNotFoundException when no live JVM with that pid has a hsperfdata file
         * @throws ProcessAccessDeniedException when its hsperfdata file cannot be read by this user
         */
        public ProcessInfo lookup(int pid) throws IOException {
            // Directories of all users are searched; the first one holding a live pid file
            // decides.
            for (File dir : userDirectories(null)) {
                File file = new File(dir, String.valueOf(pid));
                Optional<ProcessHandle> process = liveProcess(file);
                // A leftover file of an ended process is skipped, and the search goes on.
                if (file.isFile() && process.isPresent()) {
                    // A live JVM whose file this user cannot read is reported as access denied,
                    // not as not found.
                    if (!file.canRead()) {
                        throw new ProcessAccessDeniedException("Cannot read " + file);
                    }
                    return new ProcessInfo(pid, ProcessInfo.nameOf(process.get()));
                }
            }
            throw new FileNotFoundException("No JVM with process id " + pid);
        }
    }
}

package com.zendeno.attach.files;

import java.io.File;
import java.io.IOException;

/**
 * Names of new heap dump and JFR files.
 */
public class DumpFiles {
    /**
     * Reserves a new file with a unique name in the target's temp dir; the name starts with the given
     * name, or with the pid when it is null.
     */
    public static File createDumpFile(int pid, String tempDir, String name) throws IOException {
        // With a null name the prefix is heap_42_ for pid 42, with no suffix. A given name must be
        // at least two characters, because createTempFile rejects prefixes under three.
        return File.createTempFile(name != null ? name + "_" : "heap_" + pid + "_", "", new File(tempDir));
    }

    /**
     * The file for a JFR recording. When the target JVM writes it (remote), a new file with a unique
     * name is reserved in the target's temp dir, which the caller moves to the attach file
     * afterwards; when this process writes it, that is the attach file itself if one is given.
     */
    public static File createJfrFile(boolean remote, int pid, String tempDir, String attachFile) throws IOException {
        // In the remote case the attach file is ignored here, and a temp file is always made.
        if (!remote && attachFile != null) {
            return new File(attachFile).getAbsoluteFile();
        }
        // The name looks like jfr_42_ followed by unique digits and .jfr.
        return File.createTempFile("jfr_" + pid + "_", ".jfr", new File(tempDir));
    }
}

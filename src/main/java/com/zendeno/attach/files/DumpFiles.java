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
        return File.createTempFile(name != null ? name + "_" : "heap_" + pid + "_", "", new File(tempDir));
    }

    public static File createJfrFile(boolean remote, int pid, String tempDir, String attachFile) throws IOException {
        throw new UnsupportedOperationException("[jfr]");
    }
}

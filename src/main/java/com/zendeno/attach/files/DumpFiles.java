package com.zendeno.attach.files;

import java.io.File;
import java.io.IOException;

/**
 * Names of new heap dump and JFR files.
 */
public class DumpFiles {
    public static File createDumpFile(int pid, String tempDir, String name) throws IOException {
        throw new UnsupportedOperationException("[heap]");
    }

    public static File createJfrFile(boolean remote, int pid, String tempDir, String attachFile) throws IOException {
        throw new UnsupportedOperationException("[jfr]");
    }
}

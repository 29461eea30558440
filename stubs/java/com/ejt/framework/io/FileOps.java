// Stand-in for the outside framework's file operations, written from its callers in src/.
package com.ejt.framework.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileOps {
    /**
     * Deletes a file or a whole directory tree; symbolic links are deleted, not followed. Failures
     * are ignored.
     */
    public static void deleteQuietly(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteQuietly(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Copies all remaining bytes; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}

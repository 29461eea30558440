package com.zendeno.attach.util;

import com.zendeno.platform.Platform;

import java.io.File;

/**
 * The directory where HotSpot JVMs write their hsperfdata_[user] directories: /tmp on Linux,
 * java.io.tmpdir elsewhere.
 */
public class TempDirUtil {
    public static File getTempDir() {
        // Any system that is neither Windows nor macOS uses /tmp, whatever java.io.tmpdir says.
        if (!Platform.isWindows() && !Platform.isMacOs()) {
            return new File("/tmp");
        }
        return new File(System.getProperty("java.io.tmpdir"));
    }
}

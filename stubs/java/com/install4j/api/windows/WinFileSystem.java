// Plain stand-in for the Windows file system API: there is no Windows host here.
package com.install4j.api.windows;

import java.io.File;

public class WinFileSystem {
    public static File getProgramFilesDirectory() {
        String programFiles = System.getenv("ProgramFiles");
        return programFiles != null ? new File(programFiles) : new File("C:\\Program Files");
    }
}

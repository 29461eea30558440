package com.zendeno.attach;

import com.zendeno.platform.Platform;

import java.io.File;
import java.net.URISyntaxException;

/**
 * The directory of this platform's native libraries in the distribution: bin/[os]-[arch] next to
 * the tools' jar, e.g. bin\windows-x64, which the helper installer copies with the other bin\win*
 * directories.
 */
public class NativeLibraries {
    public static File getDirectory() {
        File binDir;
        try {
            binDir = new File(NativeLibraries.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (URISyntaxException | RuntimeException ex) {
            binDir = new File(System.getProperty("user.dir"), "dist/bin");
        }
        String os = Platform.isWindows() ? "windows" : Platform.isMacOs() ? "macos" : "linux";
        String arch = System.getProperty("os.arch");
        // Example: amd64 on Windows gives windows-x64, and aarch64 on macOS gives macos-arm64.
        // Other arch names are used as reported.
        if (arch.equals("amd64") || arch.equals("x86_64"))
            arch = "x64";
        else if (arch.equals("aarch64"))
            arch = "arm64";
        return new File(binDir, os + "-" + arch);
    }
}

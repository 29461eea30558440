package com.zendeno.attach.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Hands a dump file written by the target JVM over to the user that asked for it.
 */
public class DumpFileFinalizer {
    /**
     * @param mode POSIX permission bits, e.g. 0600
     * @param uid  the new owner, or -1 to leave it
     * @param gid  the new group, or -1 to leave it
     */
    public static void setPermissionsAndOwner(File file, int mode, int uid, int gid) throws IOException {
        Path path = file.toPath();
        // The nine values run OWNER_READ to OTHERS_EXECUTE, matching bits 0400 down to 0001. Bits
        // above 0777 are ignored.
        PosixFilePermission[] bits = PosixFilePermission.values();
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // PosixFilePermission lists OWNER_READ first, which is bit 0400.
        for (int i = 0; i < bits.length; i++) {
            // For 0640: i=0 tests 0400, i=1 tests 0200, i=3 tests 0040, giving OWNER_READ,
            // OWNER_WRITE and GROUP_READ.
            if ((mode & (0400 >> i)) != 0) {
                permissions.add(bits[i]);
            }
        }
        // The set replaces all nine bits, so mode 0 removes every permission.
        Files.setPosixFilePermissions(path, permissions);
        if (uid != -1) {
            Files.setAttribute(path, "unix:uid", uid);
        }
        if (gid != -1) {
            Files.setAttribute(path, "unix:gid", gid);
        }
    }
}

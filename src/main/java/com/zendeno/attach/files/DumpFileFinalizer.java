package com.zendeno.attach.files;

import java.io.File;
import java.io.IOException;

public class DumpFileFinalizer {
    public static void setPermissionsAndOwner(File file, int mode, int uid, int gid) throws IOException {
        throw new UnsupportedOperationException("[heap]");
    }
}

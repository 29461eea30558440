package com.zendeno.attach;

import java.io.File;

public class NativeLibraries {
    public static File getDirectory() {
        throw new UnsupportedOperationException("[helper]");
    }
}

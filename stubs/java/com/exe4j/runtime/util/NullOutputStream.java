// Stand-in for the outside launcher runtime's discarding output stream, written from its callers in src/.
package com.exe4j.runtime.util;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    public NullOutputStream() {
    }

    @Override
    public void write(int b) {
        // discarded
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // discarded
    }
}

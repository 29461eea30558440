// Stand-in for the outside framework's free port finder, written from its callers in src/.
package com.ejt.framework.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

public class PortFinder {
    /**
     * A port that was free a moment ago: the system picks it for a socket that is closed again.
     */
    public static int findFreePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

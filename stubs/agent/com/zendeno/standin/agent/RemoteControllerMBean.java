// Plain stand-in for the profiling agent that runs inside a profiled JVM; it is no part of these tools.
package com.zendeno.standin.agent;

import java.io.IOException;

/**
 * The controller operations that jpcontroller calls.
 */
public interface RemoteControllerMBean {
    void addBookmark(String description);

    void startCPURecording(boolean reset);

    void stopCPURecording();

    void startProbeRecording(String probeName, boolean events, boolean specialRecording);

    void stopProbeRecording(String probeName);

    void saveSnapshot(String file) throws IOException;
}

// Plain stand-in for the profiling agent that runs inside a profiled JVM; it is no part of these tools.
package com.zendeno.standin.agent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Records each operation as a line of text; a snapshot file holds the lines recorded so far.
 */
public class RemoteController implements RemoteControllerMBean {
    private final List<String> lines = new ArrayList<>();

    synchronized void record(String line) {
        lines.add(line);
    }

    synchronized void write(File file) throws IOException {
        Files.write(file.toPath(), lines);
    }

    @Override
    public void addBookmark(String description) {
        record("addBookmark " + description);
    }

    @Override
    public void startCPURecording(boolean reset) {
        record("startCPURecording " + reset);
    }

    @Override
    public void stopCPURecording() {
        record("stopCPURecording");
    }

    @Override
    public void startProbeRecording(String probeName, boolean events, boolean specialRecording) {
        record("startProbeRecording " + probeName + " " + events + " " + specialRecording);
    }

    @Override
    public void stopProbeRecording(String probeName) {
        record("stopProbeRecording " + probeName);
    }

    /**
     * This writes the recorded text lines, where the agent it imitates writes a profiling
     * snapshot.
     */
    @Override
    public void saveSnapshot(String file) throws IOException {
        record("saveSnapshot " + file);
        write(new File(file));
    }
}

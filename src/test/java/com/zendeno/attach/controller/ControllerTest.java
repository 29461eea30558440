/*
 * Runs jpcontroller against one JVM that was started with the agent jar and a JMX server port and
 * is shared by all tests of the class. Commands come from a file or from stdin; each run ends with
 * saveSnapshot, and the test checks the last lines of the snapshot, which holds one line per
 * command received.
 */
package com.zendeno.attach.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ejt.framework.util.PortFinder;
import com.zendeno.cli.ControllerApplication;
import com.zendeno.test.Tools;
import com.zendeno.test.Tools.Result;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * jpcontroller sessions against a JVM that was started with the profiling agent.
 */
class ControllerTest {
    private static final String CONTROLLER = ControllerApplication.class.getName();
    /**
     * Chosen once when the class loads, before the JVM is started with it.
     */
    private static final int JMX_PORT = PortFinder.findFreePort();
    private static Process jvm;

    @TempDir
    Path dir;

    @BeforeAll
    static void startJvm() throws Exception {
        jvm = Tools.startJvm("-Djprofiler.jmxServerPort=" + JMX_PORT, "-javaagent:" + new File("dist/bin/agent.jar").getAbsolutePath());
    }

    @AfterAll
    static void stopJvm() {
        Tools.stop(jvm);
    }

    @Test
    void commandFileIsRecordedInTheSnapshot() throws Exception {
        Path snapshot = dir.resolve("a snapshot.jps");
        Path commands = dir.resolve("commands.txt");
        Files.writeString(commands, "addBookmark \"Hello world\"\nstartCPURecording true\n"
                + "startProbeRecording builtin.JdbcProbe true false\nstopProbeRecording builtin.JdbcProbe\n"
                + "stopCPURecording\nsaveSnapshot \"" + snapshot + "\"\n");
        // The command file is run without prompting; the target is host and port of the JMX
        // server.
        Result result = Tools.run(CONTROLLER, null, "-n", "-f", commands.toString(), "localhost:" + JMX_PORT);
        assertEquals(0, result.exitCode, result.toString());
        // Quoted arguments lose their quotes, so addBookmark "Hello world" shows up as addBookmark
        // Hello world.
        assertEquals(List.of("addBookmark Hello world", "startCPURecording true", "startProbeRecording builtin.JdbcProbe true false",
                "stopProbeRecording builtin.JdbcProbe", "stopCPURecording", "saveSnapshot " + snapshot), lastLines(snapshot, 6));
    }

    /**
     * Through the pid and stdin; a line that cannot be run is reported and the next one runs.
     */
    @Test
    void commandSyntax() throws Exception {
        Path snapshot = dir.resolve("syntax.jps");
        long start = System.nanoTime();
        Result result = Tools.run(CONTROLLER, "# comment\n\n  addBookmark   \"two  words\" \nbogus 1\naddBookmark\n"
                + "addBookmark one two\nstartCPURecording maybe\naddBookmark \"open\nsleep 2\nsaveSnapshot " + snapshot + "\n",
                "-n", String.valueOf(jvm.pid()));
        assertEquals(0, result.exitCode, result.toString());
        // The sleep 2 line must really pause, so the whole run takes more than two seconds.
        assertTrue(System.nanoTime() - start > 2_000_000_000L);
        assertTrue(result.err.contains("Line 4: bogus 1: unknown operation\n")
                && result.err.contains("Line 5: addBookmark: wrong number of arguments\n")
                && result.err.contains("Line 6: addBookmark one two: wrong number of arguments\n")
                && result.err.contains("Line 7: startCPURecording maybe: not true or false: maybe\n")
                && result.err.contains("Line 8: addBookmark \"open: missing closing quote\n"), result.toString());
        // Only two lines reach the snapshot, so each faulty line was skipped without sending
        // anything.
        assertEquals(List.of("addBookmark two  words", "saveSnapshot " + snapshot), lastLines(snapshot, 2));
    }

    /**
     * What the agent recorded last; the tests share the JVM.
     */
    private static List<String> lastLines(Path snapshot, int count) throws Exception {
        List<String> lines = Files.readAllLines(snapshot);
        // Takes up to count lines from the end; Math.max covers a file shorter than count.
        return lines.subList(Math.max(0, lines.size() - count), lines.size());
    }
}

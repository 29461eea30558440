/*
 * Runs jpenable as its own process against sleeping JVMs and checks the option string each target
 * ends up with, read back over the JDK attach API from a system property. The tests cover the GUI
 * and offline modes, repeated prompting for an offline config read from stdin, and the error a JVM
 * with attaching disabled produces. Each test stops its JVMs in a finally block, so a failed
 * assertion leaves no process running.
 */
package com.zendeno.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ejt.framework.util.PortFinder;
import com.sun.tools.attach.VirtualMachine;
import com.zendeno.cli.EnableApplication;
import com.zendeno.test.Tools;
import com.zendeno.test.Tools.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * jpenable loads the profiling agent into started JVMs.
 */
class AgentTest {
    private static final String ENABLE = EnableApplication.class.getName();

    @Test
    void guiAndOfflineModesHandTheirOptionsToTheAgent(@TempDir Path dir) throws Exception {
        Process gui = Tools.startJvm();
        Process offline = Tools.startJvm();
        try {
            int port = PortFinder.findFreePort();
            // Stdin is null and --noinput is given, so every choice comes from the arguments.
            Result result = Tools.run(ENABLE, null, "--noinput", "--gui", "--port=" + port, "--address=127.0.0.1",
                    "--options=nowait", "--pid=" + gui.pid());
            assertEquals(0, result.exitCode, result.toString());
            // The expected string fixes the order the tool writes options in: port first, then the
            // passed-through --options value, then the address, although --address came before
            // --options on the command line.
            assertEquals("port=" + port + ",nowait,address=127.0.0.1", agentOptions(gui));
            Result list = Tools.run(ENABLE, null, "--attach-list");
            // The listing then shows the same JVM as profiled but not connected, with the port it
            // was given.
            assertTrue(list.out.contains("<jvm pid=\"" + gui.pid() + "\" name=\"com.zendeno.test.Sleeper\" profiled=\"true\" offline=\"false\" "
                    + "connected=\"false\" port=\"" + port + "\""), list.toString());

            Path snapshot = dir.resolve("offline.jps");
            result = Tools.run(ENABLE, null, "--noinput", "--offline", "--call-tree-mode=instr", "--profile=a.b:c.d",
                    "--snapshot=" + snapshot, "--recording=cpu:jdbc", "--duration=1s", "--pid=" + offline.pid());
            assertEquals(0, result.exitCode, result.toString());
            // Short forms are expanded and reordered: --call-tree-mode=instr becomes
            // callTreeMode=instrumentation, and offline leads the list.
            String options = "offline,callTreeMode=instrumentation,profile=a.b:c.d,snapshot=" + snapshot + ",recording=cpu:jdbc,duration=1s";
            assertEquals(options, agentOptions(offline));
            // The snapshot only appears after the 1s recording, so this polls up to 50 times at
            // 200 ms, 10 seconds in all, before reading it.
            for (int i = 0; i < 50 && !Files.exists(snapshot); i++) {
                Thread.sleep(200);
            }
            // The file holds three text lines: the options received, the start of the cpu:jdbc
            // recording and its stop.
            assertEquals("options " + options + "\nstartRecording cpu:jdbc\nstopRecording\n", Files.readString(snapshot));
        } finally {
            Tools.stop(gui);
            Tools.stop(offline);
        }
    }

    @Test
    void offlineConfigIsAskedForUntilItHoldsASession(@TempDir Path dir) throws Exception {
        Process jvm = Tools.startJvm();
        try {
            Path empty = Files.writeString(dir.resolve("empty.xml"), "<config><sessions/></config>");
            Path single = Files.writeString(dir.resolve("single.xml"), "<config><sessions><session id=\"7\" name=\"Seven\"/></sessions></config>");
            // Three attempts in turn: the --config path does not exist, the first stdin line names
            // a file without sessions, and the second names the file with one session.
            Result result = Tools.run(ENABLE, empty + "\n" + single + "\n", "--offline", "--config=" + dir.resolve("missing.xml"), "--pid=" + jvm.pid());
            assertEquals(0, result.exitCode, result.toString());
            assertTrue(result.err.contains("The specified file does not exist."), result.toString());
            assertTrue(result.err.contains("The config file does not contain any sessions."), result.toString());
            // The only session, id 7, ends up in the options next to the accepted config path.
            assertEquals("offline,id=7,config=" + single, agentOptions(jvm));
        } finally {
            Tools.stop(jvm);
        }
    }

    @Test
    void disabledAttachMechanismIsReported() throws Exception {
        // This VM option makes attaching fail, so the tool must exit 1 and print the offending
        // option with the advice to remove it.
        Process jvm = Tools.startJvm("-XX:+DisableAttachMechanism");
        try {
            Result result = Tools.run(ENABLE, null, "--noinput", "--gui", "--port=" + PortFinder.findFreePort(), "--pid=" + jvm.pid());
            assertEquals(1, result.exitCode, result.toString());
            assertTrue(result.err.contains("Attaching to the JVM is not supported"), result.toString());
            assertTrue(result.out.contains("Remove them and restart the JVM:\n-XX:+DisableAttachMechanism\n"), result.toString());
        } finally {
            Tools.stop(jvm);
        }
    }

    /**
     * Attaches with the JDK attach API, reads the property that holds the agent options, and
     * detaches even if the read fails.
     */
    private static String agentOptions(Process jvm) throws Exception {
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(jvm.pid()));
        try {
            return vm.getSystemProperties().getProperty("zendeno.agent.options");
        } finally {
            vm.detach();
        }
    }
}

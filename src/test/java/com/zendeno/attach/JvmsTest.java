/*
 * Starts three sleeping JVMs once for the class: a plain one, one without perf data, and one
 * carrying the system properties that mark a JVM as profiled on port 8849. The tests check the
 * --attach-list XML, how a pid without a JVM is reported by jpdump, jpenable and the process
 * table, how the profiled filters sort listed sessions, and that the controller refuses an
 * unprofiled pid.
 */
package com.zendeno.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.SessionScope.SessionScopeType;
import com.zendeno.cli.AbstractCommandApplication;
import com.zendeno.cli.AbstractCommandApplication.JvmFilter;
import com.zendeno.cli.EnableApplication;
import com.zendeno.cli.HprofApplication;
import com.zendeno.test.Tools;
import com.zendeno.test.Tools.Result;

import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Local JVMs, listed and chosen as the tools do it.
 */
class JvmsTest {
    private static Process plain;
    private static Process noPerfData;
    private static Process profiled;

    @BeforeAll
    static void startJvms() throws Exception {
        plain = Tools.startJvm();
        // With perf data off the JVM writes no hsperfdata file; the listing must still show its
        // pid exactly once.
        noPerfData = Tools.startJvm("-XX:-UsePerfData");
        // the state the profiling agent leaves in a JVM
        profiled = Tools.startJvm("-Dzendeno.agent.profiled=true", "-Dzendeno.agent.port=8849");
    }

    @AfterAll
    static void stopJvms() {
        Tools.stop(plain);
        Tools.stop(noPerfData);
        Tools.stop(profiled);
    }

    @Test
    void attachListShowsEveryJvmOnce() throws Exception {
        Result result = Tools.run(EnableApplication.class.getName(), null, "--attach-list");
        assertEquals(0, result.exitCode, result.toString());
        // The root element carries the java.home of the tool's JVM, which equals this one's
        // because Tools launches the tools with the same java binary.
        assertTrue(result.out.contains("<jvms myJavaHome=\"" + System.getProperty("java.home") + "\""), result.out);
        assertTrue(result.out.contains("perfDataStatus=\"OK\""), result.out);
        assertTrue(result.out.contains("<jvm pid=\"" + plain.pid() + "\" name=\"com.zendeno.test.Sleeper\" profiled=\"false\""), result.out);
        assertTrue(result.out.contains("<jvm pid=\"" + profiled.pid() + "\" name=\"com.zendeno.test.Sleeper\" profiled=\"true\""), result.out);
        // Two find calls on one matcher check that the pid occurs once, not zero or two times.
        Matcher matcher = Pattern.compile("pid=\"" + noPerfData.pid() + "\"").matcher(result.out);
        assertTrue(matcher.find(), result.out);
        assertFalse(matcher.find(), result.out);
    }

    @Test
    void missingJvmsAreReportedAsNotFound() throws Exception {
        // A live process that is not a JVM.
        Process noJvm = new ProcessBuilder("sleep", "60").start();
        try {
            Result dump = Tools.run(HprofApplication.class.getName(), null, "--pid=" + noJvm.pid());
            assertEquals(1, dump.exitCode, dump.toString());
            assertTrue(dump.err.contains("No JVM with process ID " + noJvm.pid() + " was found"), dump.toString());
            // The output also suggests retrying as the target's user through sudo.
            assertTrue(dump.out.contains("sudo -u [user] jpdump"), dump.toString());
        } finally {
            noJvm.destroyForcibly();
        }
        // Only once the process is gone is the pid tried again; --attach-ui still exits 0 and
        // reports vmFound false.
        noJvm.waitFor();
        Result attach = Tools.run(EnableApplication.class.getName(), null, "--attach-ui=" + noJvm.pid());
        assertEquals(0, attach.exitCode, attach.toString());
        assertTrue(attach.out.contains("<attach vmFound=\"false\""), attach.out);
        try {
            // Looking up a dead pid in the process table must throw FileNotFoundException.
            com.zendeno.attach.process.HsperfRegistry.processTable.lookup((int) noJvm.pid());
            throw new AssertionError("a dead process was found");
        } catch (FileNotFoundException expected) {
            // not found
        }
    }

    @Test
    void filtersSortSessionsByProfiledState() {
        // Sessions come from the same listing the tools use, over all session scopes.
        AttachSession plainSession = find(plain.pid());
        AttachSession profiledSession = find(profiled.pid());
        assertTrue(JvmFilter.UNPROFILED.accepts(plainSession));
        assertFalse(JvmFilter.PROFILED.accepts(plainSession));
        assertTrue(JvmFilter.PROFILED.accepts(profiledSession));
        assertFalse(JvmFilter.UNPROFILED.accepts(profiledSession));
        assertTrue(JvmFilter.ALL.accepts(plainSession) && JvmFilter.ALL.accepts(profiledSession));
        // The port comes from the zendeno.agent.port property set at start.
        assertEquals(8849, profiledSession.getPort());
    }

    @Test
    void controllerRefusesAnUnprofiledPid() throws Exception {
        // The main class is named by string; stdin is empty and the only argument is the pid.
        Result result = Tools.run("com.zendeno.cli.ControllerApplication", "", String.valueOf(plain.pid()));
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.err.contains("is not being profiled"), result.toString());
    }

    /**
     * Scans the listing for a session with this pid and fails the test if none matches.
     */
    private static AttachSession find(long pid) {
        for (AttachSession session : AbstractCommandApplication.listJvms(SessionScopeType.ALL_SESSIONS)) {
            if (session.getPid() == pid) {
                return session;
            }
        }
        throw new AssertionError("JVM " + pid + " not listed");
    }
}

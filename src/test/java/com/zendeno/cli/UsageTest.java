/*
 * Runs each tool with help flags and with invalid arguments as separate processes and checks the
 * printed text. Help texts must have their placeholders filled with probe names and separators,
 * and each usage error must print a usage line, exit 1 and show no exception.
 */
package com.zendeno.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.test.Tools;
import com.zendeno.test.Tools.Result;

import org.junit.jupiter.api.Test;

/**
 * The tools' own option classes, run as a user runs them: help texts and usage errors.
 */
class UsageTest {
    private static final String ENABLE = EnableApplication.class.getName();
    private static final String CONTROLLER = ControllerApplication.class.getName();

    @Test
    void helpTextsFillTheirPlaceholders() throws Exception {
        Result enable = Tools.run(ENABLE, null, "--help");
        assertEquals(0, enable.exitCode, enable.toString());
        // The recording list is filled in from the probe names, indented eight spaces and starting
        // with cpu, allocation and jdbc; it ends with files and a period.
        assertTrue(enable.out.contains("        cpu, allocation, jdbc"), enable.out);
        assertTrue(enable.out.matches("(?s).*, files\\.\n.*"), enable.out);
        assertTrue(enable.out.contains("separated with ':'"), enable.out);

        Result controller = Tools.run(CONTROLLER, null, "-h");
        assertTrue(controller.out.contains("RemoteControllerMBean (https://bit.ly/2DimDN5)"), controller.out);
        assertTrue(controller.out.contains("    addBookmark \"Hello world\"\n"), controller.out);
        // Comment lines of the example command file are left out of the help.
        assertFalse(controller.out.contains("comment:"), controller.out);

        Result dump = Tools.run(HprofApplication.class.getName(), null, "--help");
        assertTrue(dump.out.startsWith("Usage: jpdump [options]"), dump.out);
    }

    @Test
    void usageErrorsAreReportedNotThrown() throws Exception {
        assertUsageError(ENABLE, "invalid value for --pid: abc", "--pid=abc");
        assertUsageError(ENABLE, "cannot specify --gui and --offline", "--gui", "--offline");
        assertUsageError(ENABLE, "invalid value for --recording: bogus", "--recording=bogus");
        assertUsageError(ENABLE, "specify --snapshot", "--duration=3s");
        assertUsageError(ENABLE, "unknown option", "--bogus");
        assertUsageError(CONTROLLER, "cannot specify --command-file without --non-interactive", "--command-file=x");
        // A target with two colons, a non-numeric port and two positional arguments each fall back
        // to the usage text.
        assertUsageError(CONTROLLER, "Usage: jpcontroller", "1:2:3");
        assertUsageError(CONTROLLER, "Usage: jpcontroller", "localhost:abc");
        assertUsageError(CONTROLLER, "Usage: jpcontroller", "1", "2");
    }

    private static void assertUsageError(String mainClass, String expected, String... args) throws Exception {
        Result result = Tools.run(mainClass, null, args);
        // Stdout and stderr are joined because the message may go to either, but the usage line
        // itself must be on stdout.
        String all = result.out + result.err;
        assertTrue(all.contains(expected), result.toString());
        assertTrue(result.out.contains("Usage: "), result.toString());
        assertFalse(all.contains("Exception"), result.toString());
        assertEquals(1, result.exitCode, result.toString());
    }
}

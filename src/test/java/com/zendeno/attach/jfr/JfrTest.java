package com.zendeno.attach.jfr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.cli.EnableApplication;
import com.zendeno.test.Tools;
import com.zendeno.test.Tools.Result;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.Test;

/**
 * jpenable's JFR machine modes on a started JVM, each run as its own process.
 */
class JfrTest {
    private static final String ENABLE = EnableApplication.class.getName();

    @Test
    void startDumpAndStop() throws Exception {
        Process jvm = Tools.startJvm();
        String pid = String.valueOf(jvm.pid());
        File dumped = new File(System.getProperty("java.io.tmpdir"), "jfrtest_" + pid + ".jfr");
        File stopped = null;
        try {
            Result start = Tools.run(ENABLE, null, "--jfr-start=" + pid, "--jfr-base-settings=profile",
                    "--jfr-maxsize=50000000", "--jfr-dumponexit");
            assertTrue(start.out.contains("<attach vmFound=\"true\""), start.toString());
            Result info = Tools.run(ENABLE, null, "--jfr-info=" + pid);
            assertTrue(info.out.matches("(?s).*name=\"ZendeNo\" state=\"RUNNING\".*maxSize=\"50000000\".*dumpOnExit=\"true\".*"), info.toString());

            Result dump = Tools.run(ENABLE, null, "--jfr-dump=" + pid, "--attach-file=" + dumped);
            assertTrue(dump.out.contains("fileLength=\"" + dumped.length() + "\""), dump.toString());
            assertFalse(events(dumped).isEmpty());

            Result stop = Tools.run(ENABLE, null, "--jfr-stop=" + pid);
            stopped = new File(attribute(stop, "fileName"));
            assertFalse(events(stopped).isEmpty());

            Result none = Tools.run(ENABLE, null, "--jfr-dump=" + pid);
            assertTrue(none.out.contains("exceptionMessage=\"No running JFR recording"), none.toString());
        } finally {
            Tools.stop(jvm);
            dumped.delete();
            if (stopped != null)
                stopped.delete();
        }
    }

    @Test
    void customSettingsAreReadFromStdin() throws Exception {
        Process jvm = Tools.startJvm();
        String pid = String.valueOf(jvm.pid());
        File stopped = null;
        try {
            String settings = "ignored\n" + EnableApplication.JFR_SETTINGS_START_MARKER + "\n"
                    + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration version=\"2.0\">\n"
                    + "<event name=\"jdk.CPULoad\"><setting name=\"enabled\">true</setting>"
                    + "<setting name=\"period\">everyChunk</setting></event>\n</configuration>\n"
                    + EnableApplication.JFR_SETTINGS_END_MARKER + "\n";
            Result start = Tools.run(ENABLE, settings, "--jfr-start=" + pid, "--jfr-custom-settings");
            assertTrue(start.out.startsWith("<?xml") && start.out.contains("<attach vmFound=\"true\""), start.toString());

            Result stop = Tools.run(ENABLE, null, "--jfr-stop=" + pid);
            stopped = new File(attribute(stop, "fileName"));
            List<RecordedEvent> events = events(stopped);
            assertFalse(events.isEmpty());
            assertTrue(events.stream().allMatch(e -> e.getEventType().getName().equals("jdk.CPULoad")));
        } finally {
            Tools.stop(jvm);
            if (stopped != null)
                stopped.delete();
        }
    }

    private static List<RecordedEvent> events(File file) throws Exception {
        return RecordingFile.readAllEvents(file.toPath());
    }

    private static String attribute(Result result, String name) {
        Matcher matcher = Pattern.compile(name + "=\"([^\"]+)\"").matcher(result.out);
        assertTrue(matcher.find(), result.toString());
        return matcher.group(1);
    }
}

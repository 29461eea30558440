/*
 * Takes heap dumps of one sleeping JVM, started once for the whole class, with jpdump and with
 * jpenable's XML attach mode, and checks that each output file starts with the HPROF header. Each
 * test gets its own temporary directory, so numbered file names start fresh in every test.
 */
package com.zendeno.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.cli.EnableApplication;
import com.zendeno.cli.HprofApplication;
import com.zendeno.test.Tools;
import com.zendeno.test.Tools.Result;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Heap dumps of a started JVM, through jpdump and jpenable --attach-hprof-ui.
 */
class HeapDumpTest {
    private static Process jvm;

    @TempDir
    Path dir;

    @BeforeAll
    static void startJvm() throws Exception {
        jvm = Tools.startJvm();
    }

    @AfterAll
    static void stopJvm() {
        Tools.stop(jvm);
    }

    @Test
    void jpdumpNamesFilesAfterThePidAndNeverOverwrites() throws Exception {
        // The default dump name is vm_ plus the pid; jpdump runs in the temporary directory, so
        // relative names land there.
        String name = "vm_" + jvm.pid();
        Result first = Tools.runIn(dir.toFile(), HprofApplication.class.getName(), null, "--pid=" + jvm.pid());
        assertEquals(0, first.exitCode, first.toString());
        assertHprof(dir.resolve(name + ".hprof"));

        // A second dump with the same base name gets the suffix _1 rather than replacing the first
        // file.
        Result second = Tools.runIn(dir.toFile(), HprofApplication.class.getName(), null, "--pid=" + jvm.pid(), "--all");
        assertTrue(second.out.contains("saved as " + name + "_1.hprof"), second.toString());
        assertHprof(dir.resolve(name + "_1.hprof"));

        // The name given with --file gets the .hprof extension appended.
        Result named = Tools.runIn(dir.toFile(), HprofApplication.class.getName(), null, "--pid=" + jvm.pid(), "--file=mine");
        assertEquals(0, named.exitCode, named.toString());
        assertHprof(dir.resolve("mine.hprof"));
    }

    @Test
    void attachHprofUiReportsTheDumpFile() throws Exception {
        Path file = dir.resolve("x.hprof");
        // The uid of the directory's owner, the user running the test, is passed as --attach-user.
        int uid = (Integer) Files.getAttribute(dir, "unix:uid");
        Result result = Tools.run(EnableApplication.class.getName(), null, "--attach-hprof-ui=" + jvm.pid(),
                "--attach-file=" + file, "--attach-hprof-all", "--attach-user=" + uid);
        assertTrue(result.out.contains("<attach vmFound=\"true\" fileName=\"" + file + "\" fileLength=\"" + Files.size(file) + "\""),
                result.toString());
        assertHprof(file);
        // The dump file is readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));

        Result temp = Tools.run(EnableApplication.class.getName(), null, "--attach-hprof-ui=" + jvm.pid());
        // Without --attach-file a temporary file is used; its name is cut out of the XML output
        // and must start with /tmp/heap_ and the pid.
        String fileName = temp.out.replaceAll("(?s).*fileName=\"([^\"]*)\".*", "$1");
        assertTrue(fileName.startsWith("/tmp/heap_" + jvm.pid() + "_"), temp.toString());
        assertHprof(Path.of(fileName));
        Files.delete(Path.of(fileName));

        // A target in a missing directory still exits 0: the failure is reported as exception
        // attributes in the XML rather than through the exit code.
        Result missingDir = Tools.run(EnableApplication.class.getName(), null, "--attach-hprof-ui=" + jvm.pid(),
                "--attach-file=" + new File(dir.toFile(), "none/x.hprof"));
        assertEquals(0, missingDir.exitCode);
        assertTrue(missingDir.out.contains("<attach exceptionClass=\"java.io.IOException\" exceptionMessage="), missingDir.toString());
    }

    private static void assertHprof(Path file) throws Exception {
        // Reads exactly the 18 bytes of the header text; a short read fails the test.
        byte[] header = new byte[18];
        try (var in = Files.newInputStream(file)) {
            assertEquals(18, in.read(header));
        }
        assertEquals("JAVA PROFILE 1.0.2", new String(header, "US-ASCII"));
    }
}

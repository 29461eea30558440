package com.zendeno.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the tools as the README does, from dist/, and plain JVMs for them to work on. Every JVM
 * started here is ended by its pid when the test closes it.
 */
public class Tools {
    public static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
    public static final String TOOLS_CLASSPATH = new File("dist/bin/attach.jar").getAbsolutePath() + File.pathSeparator
            + new File("dist/lib").getAbsolutePath() + File.separator + "*";

    public static class Result {
        public final int exitCode;
        public final String out;
        public final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + "\n--- stdout\n" + out + "\n--- stderr\n" + err;
        }
    }

    /** Starts a JVM that sleeps, with the given VM options, and waits until it has started. */
    public static Process startJvm(String... vmOptions) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(JAVA);
        command.addAll(Arrays.asList(vmOptions));
        command.add("-cp");
        // Sleeper is found on the test classpath, not in dist/.
        command.add(System.getProperty("java.class.path"));
        command.add(Sleeper.class.getName());
        // The output is discarded, so a full pipe can never block the JVM.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The hsperfdata file and the attach listener are ready shortly after start.
        Thread.sleep(1500);
        return process;
    }

    public static void stop(Process process) {
        // process is null when startJvm failed before it returned.
        if (process != null) {
            process.destroyForcibly();
        }
    }

    /** Runs a tool's main class with the given arguments, feeding stdin, and waits for its end. */
    public static Result run(String mainClass, String stdin, String... args) throws IOException, InterruptedException {
        return runIn(new File("."), mainClass, stdin, args);
    }

    /** Runs a tool in the given working directory. */
    public static Result runIn(File dir, String mainClass, String stdin, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", TOOLS_CLASSPATH, mainClass));
        command.addAll(Arrays.asList(args));
        // stdout and stderr stay apart, so the tests can check each.
        Process process = new ProcessBuilder(command).directory(dir).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Both streams are drained on threads during the wait, so a tool with much output never
        // blocks on a full pipe.
        Thread outReader = pump(process.getInputStream(), out);
        Thread errReader = pump(process.getErrorStream(), err);
        // Closing stdin gives the tool end of input even when nothing is fed.
        try (OutputStream in = process.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // the tool ended before it read its input
        }
        // After 120 s the tool is killed, and exitValue then reports the forced end.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // The joins make the output complete before the Result is built.
        outReader.join();
        errReader.join();
        return new Result(process.exitValue(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    private static Thread pump(InputStream in, ByteArrayOutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (IOException ignored) {
                // the process ended
            }
        });
        thread.start();
        return thread;
    }
}

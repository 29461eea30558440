/*
 * Entry point of a helper process with three modes chosen by the arguments. "copy-and-install"
 * with exactly two more arguments hands them to HelperInstaller, and "run-helper-tool" starts the
 * named tool's main with the remaining arguments. Anything else connects back to a local port and
 * serves remote calls: each deserialized RemoteCall is executed, and its result or the throwable
 * it raised is written back before the next command is read. Output goes to standard output only
 * when a system property enables logging, and that property's value may also name a log file. When
 * main finishes, the process tries to uninstall itself as a service and exits with status 0.
 */
package com.zendeno.elevation;

import com.exe4j.runtime.WinLauncher;
import com.install4j.runtime.installer.platform.win32.Win32Services;
import com.zendeno.attach.HelperTools;
import com.zendeno.attach.NativeLibraries;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;

/**
 * Helper process that executes commands received over a {@link SecureChannel}, installs helpers or runs helper tools.
 */
public class HelperService {
    public static final String COPY_AND_INSTALL = "copy-and-install";
    public static final String RUN_HELPER_TOOL = "run-helper-tool";

    public static final boolean loggingEnabled;
    private static File logFile;
    private static final Object logLock = new Object() {};

    /**
     * The name of the system property that activates service logging.
     */
    public static final String LOG_SERVICE_PROPERTY = "zendeno.logService";

    public static final String LOG_PASS_THROUGH_PROPERTY = "zendeno.logServicePassThrough";

    static {
        // An unset property or "false" disables logging, and "true" logs to standard output. Any
        // other value both enables logging and names the file that main redirects output to, e.g.
        // -Dzendeno.logService=/tmp/h.log.
        String property = System.getProperty(LOG_SERVICE_PROPERTY, "false");
        loggingEnabled = !property.equals("false");
        if (loggingEnabled && !property.equals("true")) {
            logFile = new File(property);
        } else {
            logFile = null;
        }
    }

    private static void logNativeDirectory() {
        File nativeLibDir = NativeLibraries.getDirectory();
        log("Initialized with native library directory " + nativeLibDir);
    }

    private static void runService(String[] args) throws IOException, ClassNotFoundException {
        log("Starting");
        // Expects the port first and the server's authentication token second.
        if (args.length < 2) {
            log("Need connection arguments");
            System.exit(1);
        }
        // A non-numeric port throws NumberFormatException, which main only logs.
        int port = Integer.parseInt(args[0]);
        log("Using port " + port);
        logNativeDirectory();

        // Connects to the loopback address only.
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
        log("Socket connected");
        SecureChannel channel = SecureChannel.connectClient(socket, args[1]);
        serve(channel);
    }

    static void serve(SecureChannel channel) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(channel.getInput());
        ObjectOutputStream out = new ObjectOutputStream(channel.getOutput());
        log("Created streams");

        // The first command is read before the loop. A null object ends the session and closes
        // both streams.
        Object o = in.readObject();
        log("Read command " + o);
        while (o != null) {
            Object result;
            try {
                RemoteCall<?> remoteCall = (RemoteCall<?>) o;
                result = remoteCall.execute();
                log("Returning result " + result);

                out.writeObject(result);
                // finish runs only after the result is written, so any extra data it sends follows
                // the result on the same stream.
                remoteCall.finish(out);
            }
            catch (Throwable e) {
                log("Returning throwable " + e);
                logThrowable(e);
                // Failures from the cast, execute or finish are sent back as the reply object, so
                // the peer receives the throwable in place of a result.
                out.writeObject(e);
            }
            // Flushing after every reply lets the peer read it before sending the next command.
            out.flush();
            o = in.readObject();
            log("Read command " + o);
        }

        in.close();
        out.close();
    }

    public static void log(String message) {
        if (loggingEnabled) {
            synchronized(logLock) {
                System.out.println("[" + new Date() + "] " + message);
                System.out.flush();
            }
        }
    }

    public static void logThrowable(Throwable e) {
        if (loggingEnabled) {
            synchronized(logLock) {
                e.printStackTrace(System.out);
                System.out.flush();
            }
        }
    }

    private static void uninstallService() {
        // Runs only when the process is a service, and is skipped when
        // zendeno.noServiceUninstallation is true. Uninstall errors are logged and ignored.
        if (WinLauncher.isService() && !Boolean.getBoolean("zendeno.noServiceUninstallation")) {
            String serviceName = System.getProperty("exe4j.launchName");
            if (serviceName != null) {
                log("Uninstalling service " + serviceName);
                try {
                    Win32Services.uninstallService(serviceName);
                } catch (Throwable e) {
                    log("Service uninstallation error: " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        try {
            if (logFile != null) {
                try {
                    // Both standard output and standard error go to the log file with autoflush,
                    // so log and logThrowable write there.
                    PrintStream out = new PrintStream(new FileOutputStream(logFile), true);
                    System.setOut(out);
                    System.setErr(out);
                } catch (Throwable e) {
                    logThrowable(e);
                }
            }

            if (args.length == 3 && COPY_AND_INSTALL.equals(args[0])) {
                HelperInstaller.run(args[1], args[2]);
            } else if (args.length > 1 && RUN_HELPER_TOOL.equals(args[0])) {
                // valueOf throws for an unknown tool name, and the outer catch logs that.
                HelperTools.HelperTool helperTool = HelperTools.HelperTool.valueOf(args[1]);
                // The tool's static main is invoked reflectively with the arguments after the tool
                // name, e.g. "run-helper-tool TOOL a b" passes [a, b].
                helperTool.mainClass.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
            } else {
                runService(args);
            }
        }
        catch (Throwable e) {
            // Every failure, including a failed connection, is logged rather than rethrown, so the
            // uninstall step and the exit with status 0 still follow.
            logThrowable(e);
        }

        uninstallService();
        System.exit(0);
    }
}

/*
 * Command-line controller that connects to a profiled JVM and drives its remote controller MBean,
 * either interactively or from a list of commands. runParsed turns the single optional argument
 * into host and port, or into a pid. execute then calls initAttach and connects, either by host or
 * through findJvm with the PROFILED filter. Next it waits for the MBean to register, runs the
 * chosen session and calls shutdown. The closing flag links shutdown and handleNotification: a
 * connection-closed notification after shutdown exits with success, while one at any other time
 * exits with failure.
 */
package com.zendeno.cli;

import com.ejt.framework.util.CommandLineParser.CliOption;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.AttachSession;
import com.zendeno.attach.controller.AgentConnection;
import com.zendeno.attach.controller.Credentials;
import com.zendeno.attach.controller.CredentialsProvider;
import com.zendeno.attach.controller.HostConnection;
import com.zendeno.attach.controller.InteractiveSession;
import com.zendeno.attach.controller.NonInteractiveSession;
import com.zendeno.attach.controller.PidConnection;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;

public class ControllerApplication extends AbstractCommandApplication implements CredentialsProvider, NotificationListener {
    /**
     * The number of seconds to poll for the controller MBean after connecting is read from the
     * zendeno.maxWait system property and defaults to 20.
     */
    private static final int maxWaitSeconds = Integer.getInteger("zendeno.maxWait", 20);
    /**
     * Assigned at the start of connect, so shutdown can close it even when the MBean never
     * registers.
     */
    private AgentConnection controller;
    /**
     * Set by shutdown before closing, so handleNotification treats the resulting close as expected
     * rather than as a lost connection.
     */
    private boolean closing;
    /**
     * A non-null host selects host:port mode in execute. Otherwise pid is used, and a null pid
     * means the user chooses from discovered JVMs.
     */
    private String host;
    private int port;
    private Integer pid;
    /**
     * The same instance is returned from createParser, so the values parsed into it are read later
     * in execute.
     */
    private ControllerOptions controllerOptions = new ControllerOptions();

    @Override
    protected void printUsage() {
        this.console.println(AttachMessages.usageWithExample("jpcontroller.usage", "Usage: jpcontroller [options] [host:port | pid]\n\n* if no argument is given, jpcontroller attempts to discover local JVMs that\n   are being profiled\n* if a single number is specified, jpcontroller attempts to connect to the JVM\n   with process ID [pid]. If that JVM is not profiled, jpcontroller cannot\n   connect. In that case, use the jpenable utility first.\n* otherwise, jpcontroller connects to \"host:port\", where port is the value\n   that has been specified in the VM parameter -Djprofiler.jmxServerPort=[port]\n   for the profiled JVM.\n\nThe following options are available:\n  -n --non-interactive      Run an automated session where a list of commands\n                            is read from stdin.\n  -f --command-file=<PATH>  Read commands from a file instead of stdin. Only\n                            applicable together with --non-interactive.\n\nSyntax for non-interactive commands:\n  See the javadoc for RemoteControllerMBean ({0,comment:URL}) for a\n  list of operations. Parameters are separated by spaces and must be quoted if\n  they contain spaces. For example:\n\n{1,comment:example}\n\n  The sleep <seconds> command pauses for the specified number of seconds.\n  Empty lines and lines starting with # are ignored.").withExample("https://bit.ly/2DimDN5", "    addBookmark \"Hello world\"\n    startCPURecording true\n    startProbeRecording builtin.JdbcProbe true true\n    sleep 10\n    stopCPURecording\n    stopProbeRecording builtin.JdbcProbe\n    saveSnapshot /path/to/snapshot.jps"));
        this.console.println();
        // Exit status 1 after a usage error, 0 when help was requested.
        this.exit(this.usageError ? 1 : 0);
    }

    @Override
    protected ConsoleArgs createParser() {
        return this.controllerOptions;
    }

    @Override
    protected <P extends ConsoleArgs> void runParsed(String[] args, P parsed) throws IOException {
        super.runParsed(args, parsed);
        String[] arguments = parsed.getArguments();
        if (arguments.length > 1) {
            this.usageError = true;
            this.printUsage();
            this.exit(1);
        } else if (arguments.length == 1) {
            String argument = arguments[0];

            try {
                if (argument.indexOf(':') > -1) {
                    String[] split = argument.split(":");
                    if (split.length != 2) {
                        this.usageError = true;
                        this.printUsage();
                        this.exit(1);
                    }

                    this.host = split[0];
                    if (this.host.isEmpty()) {
                        this.host = "localhost";
                    }

                    this.port = Integer.parseInt(split[1]);
                } else {
                    // An argument without a colon is read as a process id.
                    this.pid = Integer.parseInt(argument);
                }
            } catch (NumberFormatException e) {
                this.usageError = true;
                this.printUsage();
                this.exit(1);
            }
        }

    }

    @Override
    protected void execute() throws UserCanceledException {
        // initAttach must come first; both connection paths below depend on it.
        this.initAttach();
        ObjectInstance controllerObject = null;
        AttachSession jm = null;

        try {
            if (this.host != null) {
                try {
                    // The application itself is passed for the callback interfaces it implements,
                    // so it prints lines, asks for credentials and receives connection
                    // notifications.
                    controllerObject = this.connect(new HostConnection(this.host, this.port, this, this, this));
                } catch (IOException e) {
                    this.showError(AttachMessages.message("no.connection.to.0.console", this.host + ":" + this.port));
                    this.console.more(AttachMessages.message("rmi.ip.address.hint.console"));
                    this.exitFailure();
                }
            } else {
                // Only profiled JVMs are offered, since only they register the controller MBean. A
                // null result is turned into the cancel path below.
                jm = this.findJvm(JvmFilter.PROFILED, this.pid);
                if (jm == null) {
                    throw new UserCanceledException();
                }

                controllerObject = this.connect(new PidConnection(jm, this, this, this));
            }

            this.showSuccess(AttachMessages.message("connection.successful.console"));
            this.console.println();
            // Defaults kept for host mode. In pid mode both are replaced from the session, and any
            // parse or lookup failure leaves the defaults unchanged.
            int startupPort = 71;
            int protocol = 0;

            try {
                if (jm != null) {
                    try {
                        if (jm.getAgentPortText() != null) {
                            startupPort = Integer.parseInt(jm.getAgentPortText());
                        }
                    } catch (Exception ignored) {
                    }

                    protocol = jm.getAgentPort();
                }
            } catch (Exception ignored) {
            }

            // This is the same connection that connect used to locate the MBean.
            MBeanServerConnection connection = this.controller.getConnection();
            if (this.controllerOptions.isNonInteractive()) {
                NonInteractiveSession.run(controllerObject, connection, this.controllerOptions.getCommandFile());
            } else {
                InteractiveSession.run(controllerObject, connection, startupPort, protocol);
            }

            // Ends the process once the session returns; shutdown does not come back normally.
            this.shutdown();
        } catch (UserCanceledException e) {
            // After cancellation, an open connection is shut down; if nothing was connected yet,
            // the tool simply exits with status 0.
            this.console.println();
            this.console.println(AttachMessages.message("canceled.console"));
            if (this.controller != null) {
                this.shutdown();
            } else {
                this.exitSuccess();
            }
        } catch (IOException e) {
            // An I/O failure may mean the JVM runs as another user, so the sudo hint is printed
            // before the stack trace.
            this.hintOtherUser(jm);
            this.handleError(e);
        } catch (OperationsException e) {
            this.handleError(e);
        } catch (RuntimeException e) {
            this.handleError(e);
        }

    }

    /**
     * Stores the connection first, then checks for the controller MBean. If it is missing, the
     * method polls once a second up to maxWaitSeconds, so with the default of 20 it waits about 20
     * seconds. Interrupts during the sleep are ignored. If the MBean is still missing, it reports
     * the error and calls shutdown.
     */
    private ObjectInstance connect(AgentConnection controller) throws IOException, OperationsException, UserCanceledException {
        this.controller = controller;
        MBeanServerConnection connection = controller.getConnection();
        ObjectName controllerName = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
        if (!connection.isRegistered(controllerName)) {
            this.console.setStatusMessage(AttachMessages.message("mbean.not.found.waiting.0.seconds.console", maxWaitSeconds));

            int seconds = 0;
            try {
                for(; !connection.isRegistered(controllerName) && seconds < maxWaitSeconds; ++seconds) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                // Clears the progress indicator even if isRegistered throws during polling.
                this.console.setIndeterminateProgress(false);
            }

            if (!connection.isRegistered(controllerName)) {
                this.showError(AttachMessages.message("mbean.not.registered.console"));
                this.console.more(AttachMessages.message("nowait.option.warning.console"));
                this.shutdown();
            }
        }

        return connection.getObjectInstance(controllerName);
    }

    @Override
    public Credentials askCredentials() {
        this.console.println(AttachMessages.message("mbean.requires.authorization.console"));

        try {
            String user = this.console.askString(AttachMessages.message("user.name.console"), "");
            String password = this.console.askPassword(AttachMessages.message("password.console"), "");
            return new Credentials(user, password);
        } catch (UserCanceledException e) {
            return null;
        }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        String type = notification.getType();
        if (type.equals("jmx.remote.connection.notifs.lost") || type.equals("jmx.remote.connection.closed")) {
            if (!this.closing) {
                this.showError(AttachMessages.message("connection.lost.console"));
            }

            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!this.closing) {
                this.exitFailure();
            } else {
                this.exitSuccess();
            }
        }

    }

    /**
     * Sets closing before close so that the resulting closed notification exits with status 0. If
     * the process is still running after the five-second wait, no such exit happened, and it
     * reports a termination error and exits with 1.
     */
    private void shutdown() {
        this.closing = true;
        this.controller.close();

        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.showError(AttachMessages.message("mbean.server.termination.error"));
        this.exitFailure();
    }

    public static void main(String[] args) throws UserCanceledException {
        run(new ControllerApplication(), args);
    }

    @Override
    protected String getProgramName() {
        return "jpcontroller";
    }

    /**
     * Options for -n and -f; -f is accepted only together with -n.
     */
    private class ControllerOptions extends ConsoleArgs {
        private boolean nonInteractive;
        private String commandFile;

        public boolean isNonInteractive() {
            return this.nonInteractive;
        }

        public String getCommandFile() {
            return this.commandFile;
        }

        @Override
        public void parseArguments(String[] args) {
            CliOption nonInteractive = this.addFlag('n', "non-interactive");
            CliOption commandFile = this.addStringOption('f', "command-file");
            super.parseArguments(args);
            this.nonInteractive = this.asBoolean(this.getValue(nonInteractive));
            this.commandFile = (String)this.getValue(commandFile);
            if (!this.nonInteractive && this.commandFile != null) {
                this.showUsageError("cannot specify --command-file without --non-interactive.");
            }

        }
    }
}

/*
 * Base for console tools. run records the tool as the static instance, then parses the arguments
 * with the ConsoleArgs parser from createParser or, when that returns null, with the simple
 * dash-option scanner in parseArgs, and finally calls execute. Both parse paths first check for a
 * help request and may print usage before parsing. A user cancellation ends the run quietly, while
 * any other throwable prints its stack trace and exits with status 1. The static output helpers
 * and printHelp all write through one shared console instance.
 */
package com.zendeno.cli;

import com.ejt.framework.CommonApplicationServices;
import com.ejt.framework.util.CommandLineParser;
import com.ejt.framework.commandline.TextWrapper;
import com.ejt.framework.setup.FrameworkSetup;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.MessageStatus;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.zendeno.attach.AttachMessages;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class CommandLineApp {
    public interface HelpFilter {
        boolean isPrintHelp(CommandLineOption option);
    }

    /**
     * Set at the start of run, so getInstance returns null until run has been called.
     */
    private static CommandLineApp instance;
    protected static boolean isHelpGeneration() {
        // Reads a JVM system property and is true only when that property equals "true", ignoring
        // case.
        return Boolean.getBoolean("zendeno.commandLineHelpGeneration");
    }

    public static void showFailure(String message) {
        console.showFailure(message);
    }

    public static void info(String message) {
        console.println(message);
    }

    public static void showError(String message) {
        console.println(message, MessageStatus.ERROR);
    }

    public static void showSuccess(String message) {
        console.println(message, MessageStatus.SUCCESS);
    }

    public void exit(int status) {
        System.exit(status);
    }

    public static void run(CommandLineApp commandLineApp, String[] arguments) {
        instance = commandLineApp;
        try {
            ConsoleArgs parser = commandLineApp.createParser();
            if (parser != null) {
                commandLineApp.runParsed(arguments, parser);
            }
            else {
                commandLineApp.parseArgs(arguments);
            }
            // Reached only when parsing returned normally, including after usage was printed,
            // unless printUsage itself ended the process.
            commandLineApp.execute();
        } catch (UserCanceledException e) {
            // ignore
        }
        catch (Throwable e) {
            e.printStackTrace();
            // exit is an instance method, so a subclass override decides how a failed run
            // terminates.
            commandLineApp.exit(1);
        }
    }

    protected static CommandLineApp getInstance() {
        return instance;
    }

    private List<CommandLineOption> options = new LinkedList<>();
    /** Set for a usage error, so that printUsage ends the run with exit code 1 instead of 0. */
    protected boolean usageError;
    /**
     * Obtained once when the class initializes, and shared by every static output helper.
     */
    protected static ConsoleImpl console = ConsoleImpl.getInstance();
    private Properties properties;

    public CommandLineApp() {
        // The console services are installed before framework setup, so later messages and option
        // prompts go to the console. A NoClassDefFoundError from setup is swallowed so that
        // construction still succeeds.
        CommonApplicationServices.setInstance(new CliApplicationServices());
        try {
            FrameworkSetup.init();
        }
        catch (NoClassDefFoundError e) {
            // ignore
        }
    }

    protected abstract void printUsage();

    protected abstract void execute() throws UserCanceledException;

    protected ConsoleArgs createParser() {
        return null;
    }

    protected abstract boolean needsUsage();

    public static void printHelp(List<CommandLineOption> options) {
        printHelp(options, null);
    }

    public static void printHelp(List<CommandLineOption> options, HelpFilter helpFilter) {
        for (CommandLineOption option : options) {
            if (!option.isHidden()) {
                // Hidden options are skipped entirely. For the others the name line is always
                // printed, e.g. "    -port=number" for name port with argument name number.
                console.print("    -" + option.getName());
                if (option.getArgumentName() != null) {
                    console.print("=" + option.getArgumentName());
                }
                console.println();
                if (helpFilter == null || helpFilter.isPrintHelp(option)) {
                    String optionDescription = option.getDescription();
                    // Each explicit newline starts a new paragraph, which is wrapped to 70 columns
                    // with an eight-space indent.
                    String[] lines = optionDescription.split("\n");
                    for (String line : lines) {
                        console.println(TextWrapper.wrap(line, 70, "        "));
                    }
                }
            }
        }
    }

    protected List<CommandLineOption> getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    protected <P extends ConsoleArgs> void runParsed(String[] arguments, P parser) throws IOException {
        // Help is checked on the raw arguments before parsing, and again through the parser's own
        // help option afterwards.
        showHelpIfNeeded(arguments);
        parser.parseArguments(arguments);
        if (parser.isHelpRequested()) {
            printUsage();
        }
    }

    protected LinkedList<String> parseArgs(String[] arguments) throws IOException {
        showHelpIfNeeded(arguments);
        LinkedList<String> args = new LinkedList<String>(Arrays.asList(arguments));
        storeOptions(args);
        return args;
    }

    private void showHelpIfNeeded(String[] arguments) {
        // Usage is printed when there are no arguments and the tool needs some, or when the first
        // argument is -help, /help or /?. A help word in a later position is not seen here, so
        // {"-x", "-help"} prints nothing.
        if (needsUsage() || arguments.length > 0) {
            if (arguments.length > 0) {
                if (arguments[0].equals("-help") || arguments[0].equals("/help") || arguments[0].equals("/?")) {
                    printUsage();
                }
            }
        } else {
            printUsage();
        }
    }

    protected void storeOptions(LinkedList<String> rawArgs) {
        properties = parseOptions(rawArgs);
    }

    protected Properties parseOptions(LinkedList<String> rawArgs) {
        Properties options = new Properties();
        // Consumes leading arguments that start with a dash and stops at the first one that does
        // not, leaving it and everything after it in rawArgs. For example "-Port=8849 -quiet app"
        // leaves [app] and stores port=8849, plus quiet with an empty value.
        while (!rawArgs.isEmpty()) {
            String arg = rawArgs.getFirst();
            if (arg.startsWith("-")) {
                int pos = arg.indexOf('=');
                String value = "";
                if (pos > -1) {
                    value = arg.substring(pos + 1);
                    arg = arg.substring(0, pos);
                }
                // Only the name is lower-cased, and the value keeps its case. The value is
                // everything after the first '=', and a repeated option overwrites the earlier
                // value.
                options.setProperty(arg.substring(1).toLowerCase(), value);
                rawArgs.removeFirst();
            } else {
                break;
            }
        }
        return options;
    }

    /**
     * Wraps CommandLineParser with a built-in help option. A parse error prints the message and
     * usage, which exits with code 1, but is not rethrown.
     */
    protected class ConsoleArgs extends CommandLineParser {
        private boolean helpRequested;

        public boolean isHelpRequested() {
            return helpRequested;
        }

        public void parseArguments(String[] args) {
            try {
                // The help option is registered just before each parse, so every parser built on
                // this class understands it.
                CliOption helpOption = addOption("help");
                parse(args);
                helpRequested = asBoolean(getValue(helpOption));
            } catch (ParseException e) {
                // After a parse error, helpRequested keeps its earlier value.
                showUsageError(e.getMessage());
            }
        }

        protected void showUsageError(String message) {
            showFailure(AttachMessages.getMessage("usage.error.console", new Object[] {message}));
            usageError = true;
            printUsage();
        }

        protected boolean asBoolean(Object x) {
            if (x == null) {
                return false;
            } else {
                // A non-null value must be a Boolean, or the cast throws ClassCastException.
                return (Boolean) x;
            }
        }

        protected long asLong(Object x) {
            if (x == null) {
                return 0;
            } else {
                // An absent value becomes 0, and any Number is truncated to a long, e.g. 2.9 gives
                // 2.
                return ((Number) x).longValue();
            }
        }

        protected String asText(Object x) {
            if (x == null) {
                return null;
            } else {
                return x.toString();
            }
        }

    }
}

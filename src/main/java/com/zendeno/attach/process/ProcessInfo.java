package com.zendeno.attach.process;

import com.zendeno.attach.SessionRecord;

import java.util.Set;

/**
 * A JVM process found in the hsperfdata directory: its pid and its name.
 */
public class ProcessInfo extends SessionRecord {
    /**
     * These options take the next argument as their value, which must not be taken for the main
     * class.
     */
    private static final Set<String> OPTIONS_WITH_VALUE = Set.of("-cp", "-classpath", "--class-path", "-p",
            "--module-path", "--upgrade-module-path", "--add-modules", "--add-exports", "--add-opens", "--add-reads",
            "--limit-modules", "--patch-module");

    public ProcessInfo(int pid, String name) {
        super(pid, name);
    }

    /**
     * The main class or jar from the process's command line, or "" when it cannot be read.
     */
    public static String nameOf(ProcessHandle process) {
        // arguments() leaves out the executable, so the first element is already an option or the
        // main class.
        String[] arguments = process.info().arguments().orElse(new String[0]);
        for (int i = 0; i < arguments.length; i++) {
            String argument = arguments[i];
            if (argument.equals("-jar") || argument.equals("-m") || argument.equals("--module")) {
                // After -jar, -m or --module, the next argument is the name; "" when nothing
                // follows.
                return i + 1 < arguments.length ? arguments[i + 1] : "";
            } else if (OPTIONS_WITH_VALUE.contains(argument)) {
                i++;
            } else if (!argument.startsWith("-")) {
                return argument;
            }
        }
        return "";
    }
}

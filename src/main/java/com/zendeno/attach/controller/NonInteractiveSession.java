/*
 * Reads commands line by line and splits each line into words. The first word is matched against
 * the controller MBean's operations by name and by number of arguments. The other words are
 * converted to the parameter types and the operation is invoked. The helpers for sorting,
 * invoking, converting and error text also serve InteractiveSession. Bad quoting, an unknown name,
 * a bad number and an operation's exception are each reported with the line's number, while an
 * IOException leaves run.
 */
package com.zendeno.attach.controller;

import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.zendeno.attach.AttachMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.OperationsException;
import javax.management.ReflectionException;

/**
 * Runs the controller MBean's operations from a command file or stdin. Each line holds an
 * operation and its arguments, separated by spaces and double-quoted when they contain spaces;
 * "sleep seconds" pauses, blank lines and lines starting with # are skipped. A line that cannot
 * be run is reported and the session goes on with the next one; a lost connection ends it.
 */
public class NonInteractiveSession {
    public static void run(ObjectInstance controller, MBeanServerConnection connection, String commandFile)
            throws IOException, OperationsException {
        ConsoleImpl console = ConsoleImpl.getInstance();
        MBeanOperationInfo[] operations = getOperations(controller, connection);
        // Without a command file, the commands are read from standard input, so they can be piped
        // in.
        BufferedReader reader = commandFile != null ? Files.newBufferedReader(Paths.get(commandFile))
                : new BufferedReader(new InputStreamReader(System.in));
        try (reader) {
            String line;
            // Blank and comment lines still count, so the reported number is the line's position
            // in the input.
            for (int lineNumber = 1; (line = reader.readLine()) != null; lineNumber++) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    List<String> words = split(line);
                    // A trimmed line that is not empty always yields at least one word, because
                    // its first character is not whitespace, so there is always a name to remove.
                    String name = words.remove(0);
                    if (name.equals("sleep") && words.size() == 1) {
                        // The seconds may be fractional: "sleep 1.5" pauses 1500 ms. A value that
                        // is not a number throws NumberFormatException and is reported like any
                        // bad line. "sleep" with no arguments, or with several, is looked up as an
                        // operation instead.
                        Thread.sleep((long)(Double.parseDouble(words.get(0)) * 1000));
                        continue;
                    }
                    MBeanOperationInfo operation = null;
                    // Once the name matches, the message becomes "wrong number of arguments". It
                    // stays that way unless an overload with exactly as many parameters exists;
                    // that overload is then chosen.
                    String problem = "unknown operation";
                    for (MBeanOperationInfo candidate : operations) {
                        if (candidate.getName().equals(name)) {
                            problem = "wrong number of arguments";
                            if (candidate.getSignature().length == words.size()) {
                                operation = candidate;
                            }
                        }
                    }
                    if (operation == null) {
                        throw new IllegalArgumentException(problem);
                    }
                    Object[] arguments = new Object[words.size()];
                    for (int i = 0; i < arguments.length; i++) {
                        arguments[i] = convert(words.get(i), operation.getSignature()[i].getType());
                    }
                    console.println(name + ": " + invoke(controller, connection, operation, arguments));
                } catch (IllegalArgumentException | JMException e) {
                    console.showFailure("Line " + lineNumber + ": " + line + ": " + message(e));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Sorted by name, so that the menu is the same each time.
     */
    static MBeanOperationInfo[] getOperations(ObjectInstance controller, MBeanServerConnection connection)
            throws IOException, OperationsException {
        try {
            MBeanOperationInfo[] operations = connection.getMBeanInfo(controller.getObjectName()).getOperations();
            Arrays.sort(operations, Comparator.comparing(MBeanOperationInfo::getName));
            return operations;
        } catch (ReflectionException e) {
            // The ReflectionException is wrapped, so callers only handle IOException and
            // OperationsException.
            throw new IOException(e);
        }
    }

    /**
     * The result as text, or "done" for an operation without a result.
     */
    static String invoke(ObjectInstance controller, MBeanServerConnection connection, MBeanOperationInfo operation,
            Object[] arguments) throws IOException, JMException {
        MBeanParameterInfo[] signature = operation.getSignature();
        String[] types = new String[signature.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = signature[i].getType();
        }
        // The parameter type names go along with the call, so the MBean server can tell overloads
        // of the same operation name apart.
        Object result = connection.invoke(controller.getObjectName(), operation.getName(), arguments, types);
        // An operation without a result returns null, which is shown as the "done" text instead of
        // "null".
        return result != null ? String.valueOf(result) : AttachMessages.getText("operation.done.console", "done");
    }

    /**
     * A wrong argument is told by its message, an operation's failure by its own exception.
     */
    static String message(Exception e) {
        // For example, an MBeanException wrapping the operation's IllegalStateException prints
        // that exception's class and message. A NumberFormatException prints only its own message.
        return e instanceof JMException && e.getCause() != null ? e.getCause().toString() : e.getMessage();
    }

    /**
     * Booleans are true or false, numbers are decimal.
     */
    static Object convert(String text, String type) {
        switch (type) {
        case "boolean":
        case "java.lang.Boolean":
            // Only lowercase true and false pass, so a typo such as "ture" is rejected instead of
            // being read as false.
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException("not true or false: " + text);
            }
            return Boolean.valueOf(text);
        case "int":
        case "java.lang.Integer":
            // A malformed or out-of-range number throws NumberFormatException, which is an
            // IllegalArgumentException, so callers report it like any other wrong argument.
            return Integer.valueOf(text);
        case "long":
        case "java.lang.Long":
            return Long.valueOf(text);
        case "java.lang.String":
            return text;
        default:
            // Any other type, arrays and other objects included, is refused.
            throw new IllegalArgumentException("parameters of type " + type + " are not supported");
        }
    }

    /**
     * Splits at whitespace outside quotes. A double quote switches quoting on or off and is
     * dropped. For example, say "a b" c gives [say, a b, c]; x"y z" gives [xy z]; "" gives one
     * empty word.
     */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
                continue;
            }
            // The builder is also created for a quote, which keeps an empty quoted argument as a
            // word.
            if (word == null) {
                word = new StringBuilder();
            }
            if (ch != '"') {
                word.append(ch);
            }
        }
        // An odd number of quotes leaves quoting switched on at the end of the line.
        if (quoted) {
            throw new IllegalArgumentException("missing closing quote");
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}

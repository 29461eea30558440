/*
 * Reads the controller MBean's operations once and turns them into menu labels, with a final entry
 * for leaving. Then it loops: the user picks an operation, each of its parameters is asked for and
 * converted through NonInteractiveSession, and the operation is invoked. The result or the failure
 * is printed, and a failing operation keeps the menu open. An IOException from the connection, or
 * a cancel from the console, leaves run.
 */
package com.zendeno.attach.controller;

import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.zendeno.attach.AttachMessages;

import java.io.IOException;
import java.util.StringJoiner;

import javax.management.JMException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.OperationsException;

/**
 * Offers the controller MBean's operations as a menu until the user leaves. The port and protocol
 * of the agent are not needed for the menu.
 */
public class InteractiveSession {
    public static void run(ObjectInstance controller, MBeanServerConnection connection, int startupPort, int protocol)
            throws IOException, OperationsException, UserCanceledException {
        ConsoleImpl console = ConsoleImpl.getInstance();
        MBeanOperationInfo[] operations = NonInteractiveSession.getOperations(controller, connection);
        // There is one slot more than there are operations, for the leave entry. The labels follow
        // the name-sorted operations, so a chosen index maps straight back to its operation.
        String[] choices = new String[operations.length + 1];
        for (int i = 0; i < operations.length; i++) {
            // Labels look like "dump(String, boolean)"; an operation without parameters shows as
            // "name()".
            StringJoiner label = new StringJoiner(", ", operations[i].getName() + "(", ")");
            for (MBeanParameterInfo parameter : operations[i].getSignature()) {
                label.add(simpleName(parameter.getType()));
            }
            choices[i] = label.toString();
        }
        choices[operations.length] = AttachMessages.getText("leave.controller.console", "Leave jpcontroller");

        while (true) {
            int choice = console.askOption(AttachMessages.getText("select.operation.console", "Select an operation:"),
                    choices, null, -1, false, true);
            // The last index is the leave entry.
            if (choice == operations.length) {
                return;
            }
            MBeanOperationInfo operation = operations[choice];
            MBeanParameterInfo[] signature = operation.getSignature();
            Object[] arguments = new Object[signature.length];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = ask(console, signature[i]);
            }
            try {
                console.println(NonInteractiveSession.invoke(controller, connection, operation, arguments));
            } catch (JMException e) {
                console.showFailure(NonInteractiveSession.message(e));
            }
            console.println();
        }
    }

    /**
     * Asks until the answer fits the parameter's type.
     */
    private static Object ask(ConsoleImpl console, MBeanParameterInfo parameter) throws UserCanceledException {
        String description = parameter.getDescription();
        String question = (description == null || description.isEmpty() ? parameter.getName() : description)
                + " (" + simpleName(parameter.getType()) + ")";
        if (parameter.getType().equals("boolean") || parameter.getType().equals("java.lang.Boolean")) {
            // Booleans are asked as a yes/no question, so they never reach the text conversion.
            return console.askYesNo(question, false);
        }
        while (true) {
            try {
                // A malformed number throws NumberFormatException, which is an
                // IllegalArgumentException too, so it is shown and the same question is asked
                // again.
                return NonInteractiveSession.convert(console.askString(question, ""), parameter.getType());
            } catch (IllegalArgumentException e) {
                console.showFailure(NonInteractiveSession.message(e));
            }
        }
    }

    private static String simpleName(String type) {
        // Drops the package, so "java.lang.Long" gives "Long". A primitive such as "int" has no
        // dot: lastIndexOf returns -1, and -1 + 1 = 0 keeps the whole name.
        return type.substring(type.lastIndexOf('.') + 1);
    }
}

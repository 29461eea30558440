package com.zendeno.attach.controller;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.OperationsException;

/**
 * Runs the controller MBean's operations from a command file or stdin.
 */
public class NonInteractiveSession {
    public static void run(ObjectInstance controller, MBeanServerConnection connection, String commandFile)
            throws IOException, OperationsException {
        throw new UnsupportedOperationException("[controller]");
    }
}

package com.zendeno.attach.controller;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.OperationsException;

/**
 * Offers the controller MBean's operations as a menu until the user leaves.
 */
public class InteractiveSession {
    public static void run(ObjectInstance controller, MBeanServerConnection connection, int startupPort, int protocol)
            throws IOException, OperationsException, UserCanceledException {
        throw new UnsupportedOperationException("[controller]");
    }
}

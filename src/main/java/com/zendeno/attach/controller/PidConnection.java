/*
 * Asks the attach session for the address of the target JVM's local management agent, then
 * connects through AgentConnection in the same way as a remote host connection.
 */
package com.zendeno.attach.controller;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.AttachSession;
import com.zendeno.attach.LinePrinter;

import java.io.IOException;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

/**
 * A JMX connection to the local management agent of a local JVM, which is started if needed.
 */
public class PidConnection extends AgentConnection {
    public PidConnection(AttachSession session, LinePrinter printer, CredentialsProvider credentialsProvider,
            NotificationListener listener) throws IOException, UserCanceledException {
        JMXServiceURL address;
        try {
            address = session.getManagementAgentAddress();
        } catch (AgentNotSupportedException e) {
            // The failure becomes an IOException that keeps its message and cause, so callers see
            // the same exception type as for an unreachable host.
            throw new IOException(e.getMessage(), e);
        }
        connect("the management agent of process " + session.getPid(), address, printer, credentialsProvider, listener);
    }
}

package com.zendeno.attach.controller;

import com.install4j.api.context.UserCanceledException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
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
        String address;
        try {
            VirtualMachine vm = VirtualMachine.attach(String.valueOf(session.getPid()));
            try {
                address = vm.startLocalManagementAgent();
            } finally {
                vm.detach();
            }
        } catch (AttachNotSupportedException e) {
            throw new IOException(e.getMessage(), e);
        }
        connect("the management agent of process " + session.getPid(), new JMXServiceURL(address), printer, credentialsProvider, listener);
    }
}

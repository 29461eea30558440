package com.zendeno.attach.controller;

import com.zendeno.attach.LinePrinter;

import java.io.IOException;

import javax.management.NotificationListener;

/**
 * A JMX connection over RMI to host:port.
 */
public class HostConnection extends AgentConnection {
    public HostConnection(String host, int port, LinePrinter printer, CredentialsProvider credentialsProvider,
            NotificationListener listener) throws IOException {
        throw new UnsupportedOperationException("[controller]");
    }
}

/*
 * Builds the RMI registry address of a remote JMX agent from host and port, then connects through
 * AgentConnection, which handles authentication and the listener.
 */
package com.zendeno.attach.controller;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.attach.LinePrinter;

import java.io.IOException;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

/**
 * A JMX connection over RMI to host:port, the port given with -Djprofiler.jmxServerPort.
 */
public class HostConnection extends AgentConnection {
    public HostConnection(String host, int port, LinePrinter printer, CredentialsProvider credentialsProvider,
            NotificationListener listener) throws IOException, UserCanceledException {
        connect(host + ":" + port, new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi"),
                printer, credentialsProvider, listener);
    }
}

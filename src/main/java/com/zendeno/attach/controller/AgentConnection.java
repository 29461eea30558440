package com.zendeno.attach.controller;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.LinePrinter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A JMX connection to the MBean server of a profiled JVM.
 */
public abstract class AgentConnection {
    private JMXConnector connector;
    private MBeanServerConnection connection;

    /**
     * Connects and registers the listener for connection notifications. The connection is checked
     * every second, so that a JVM that ends during the session is noticed. An authentication
     * failure asks the provider for credentials and tries again; no credentials cancel.
     */
    protected void connect(String target, JMXServiceURL url, LinePrinter printer, CredentialsProvider credentialsProvider,
            NotificationListener listener) throws IOException, UserCanceledException {
        printer.printLine(AttachMessages.message("connecting.to.0.console", target));
        Map<String, Object> environment = new HashMap<>();
        // The check period is given in milliseconds as a long, so a JVM that ends mid-session is
        // reported to the listener within about a second.
        environment.put("jmx.remote.x.client.connection.check.period", 1000L);
        // The connector stays null until a connect succeeds, so the loop ends only on success, on
        // a cancel, or on an IOException.
        while (connector == null) {
            try {
                connector = JMXConnectorFactory.connect(url, environment);
            } catch (SecurityException e) {
                // The first attempt has no credentials and its failure is not printed; only a
                // rejection of entered credentials shows the server's message.
                if (environment.containsKey(JMXConnector.CREDENTIALS)) {
                    printer.printLine(e.getMessage());
                }
                Credentials credentials = credentialsProvider.askCredentials();
                if (credentials == null) {
                    throw new UserCanceledException();
                }
                // Each retry replaces the entry, so only the latest answer is sent.
                environment.put(JMXConnector.CREDENTIALS, new String[] {credentials.getUser(), credentials.getPassword()});
            }
        }
        // A null filter and handback pass every connection notification to the listener.
        connector.addConnectionNotificationListener(listener, null, null);
        connection = connector.getMBeanServerConnection();
    }

    /**
     * Null until connect has completed.
     */
    public MBeanServerConnection getConnection() throws IOException {
        return connection;
    }

    public void close() {
        try {
            connector.close();
        } catch (IOException e) {
            // the JVM has gone already
        }
    }
}

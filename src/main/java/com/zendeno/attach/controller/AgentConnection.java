package com.zendeno.attach.controller;

import java.io.IOException;

import javax.management.MBeanServerConnection;

/**
 * A JMX connection to the MBean server of a profiled JVM.
 */
public abstract class AgentConnection {
    public MBeanServerConnection getConnection() throws IOException {
        throw new UnsupportedOperationException("[controller]");
    }

    public void close() {
        throw new UnsupportedOperationException("[controller]");
    }
}

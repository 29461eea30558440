package com.zendeno.attach.controller;

import com.zendeno.attach.AttachSession;
import com.zendeno.attach.LinePrinter;

import java.io.IOException;

import javax.management.NotificationListener;

/**
 * A JMX connection to the local management agent of a local JVM.
 */
public class PidConnection extends AgentConnection {
    public PidConnection(AttachSession session, LinePrinter printer, CredentialsProvider credentialsProvider,
            NotificationListener listener) throws IOException {
        throw new UnsupportedOperationException("[controller]");
    }
}

package com.zendeno.attach;

import com.zendeno.attach.jfr.AttachResult;
import com.zendeno.attach.jfr.RecordingConfig;

import java.io.IOException;

import javax.management.MBeanServerConnection;

import net.n3.nanoxml.XMLElement;

/**
 * A local JVM that the tools can work with.
 */
public abstract class AttachTarget {
    public abstract int getPid();

    public abstract String getTempDir() throws IOException;

    /**
     * The MBean server of the JVM, through which its platform MXBeans are used.
     */
    protected abstract MBeanServerConnection getMBeanServer() throws IOException;

    public boolean isProfiled() {
        throw new UnsupportedOperationException("[agent]");
    }

    public boolean isOffline() {
        throw new UnsupportedOperationException("[agent]");
    }

    public boolean isConnected() {
        throw new UnsupportedOperationException("[agent]");
    }

    public int getPort() {
        throw new UnsupportedOperationException("[agent]");
    }

    public XMLElement toXml() {
        throw new UnsupportedOperationException("[jvms]");
    }

    // JFR, through the JVM's FlightRecorderMXBean

    public void startJfrRecording(boolean dumpOnExit, RecordingConfig config) throws Exception {
        throw new UnsupportedOperationException("[jfr]");
    }

    public void dumpJfrRecording(String path, Integer recordingId) throws Exception {
        throw new UnsupportedOperationException("[jfr]");
    }

    public void stopJfrRecording(String path) throws Exception {
        throw new UnsupportedOperationException("[jfr]");
    }

    public AttachResult getJfrInfo() throws Exception {
        throw new UnsupportedOperationException("[jfr]");
    }

    public boolean unlockJfr() throws Exception {
        throw new UnsupportedOperationException("[jfr]");
    }
}

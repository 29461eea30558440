package com.zendeno.attach;

import com.zendeno.attach.jfr.AttachResult;
import com.zendeno.attach.jfr.RecordingConfig;

import java.io.IOException;
import java.util.Properties;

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

    /**
     * The system properties of the JVM; the profiling agent leaves its state there.
     */
    protected abstract Properties getSystemProperties();

    public abstract String getName();

    public boolean isProfiled() {
        return Boolean.parseBoolean(getSystemProperties().getProperty("zendeno.agent.profiled"));
    }

    public boolean isOffline() {
        return Boolean.parseBoolean(getSystemProperties().getProperty("zendeno.agent.offline"));
    }

    public boolean isConnected() {
        return Boolean.parseBoolean(getSystemProperties().getProperty("zendeno.agent.connected"));
    }

    public int getPort() {
        return Integer.parseInt(getSystemProperties().getProperty("zendeno.agent.port", "0"));
    }

    public XMLElement toXml() {
        XMLElement element = new XMLElement("jvm");
        element.setAttribute("pid", String.valueOf(getPid()));
        element.setAttribute("name", getName());
        element.setAttribute("profiled", String.valueOf(isProfiled()));
        element.setAttribute("offline", String.valueOf(isOffline()));
        element.setAttribute("connected", String.valueOf(isConnected()));
        element.setAttribute("port", String.valueOf(getPort()));
        return element;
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

package com.zendeno.attach;

import com.zendeno.attach.process.ProcessInfo;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.MBeanServerConnection;

/**
 * The JVM of this very process, which the attach API cannot attach to. Its MXBeans, JFR among
 * them, are used through the local platform MBean server.
 */
public class LocalVmTarget extends AttachTarget {
    @Override
    public int getPid() {
        // Cast to int to fit getPid's return type.
        return (int) ProcessHandle.current().pid();
    }

    @Override
    public String getName() {
        return ProcessInfo.nameOf(ProcessHandle.current());
    }

    @Override
    public String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    @Override
    protected Properties getSystemProperties() {
        // The live properties object, so changes made in this process show at once.
        return System.getProperties();
    }

    @Override
    protected MBeanServerConnection getMBeanServer() {
        // No connection to open or close; calls go straight to this JVM's MBeans.
        return ManagementFactory.getPlatformMBeanServer();
    }
}

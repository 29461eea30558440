package com.zendeno.attach;

import com.zendeno.attach.process.ProcessInfo;

import java.io.IOException;
import java.util.Collection;

import javax.management.MBeanServerConnection;

/**
 * A local JVM reached through the JDK attach API.
 */
public class AttachSession extends AttachTarget {
    public static AttachTarget fromRecord(SessionRecord record) {
        throw new UnsupportedOperationException("[jvms]");
    }

    public static AttachTarget fromProcess(ProcessInfo info) throws IOException, AgentNotSupportedException {
        throw new UnsupportedOperationException("[jvms]");
    }

    @Override
    public int getPid() {
        throw new UnsupportedOperationException("[jvms]");
    }

    public String getName() {
        throw new UnsupportedOperationException("[jvms]");
    }

    public String getDisplayName() {
        throw new UnsupportedOperationException("[jvms]");
    }

    public boolean isSelf() {
        throw new UnsupportedOperationException("[jvms]");
    }

    public AttachSession open() {
        throw new UnsupportedOperationException("[jvms]");
    }

    public AttachSession resolve() throws IOException, AgentNotSupportedException {
        throw new UnsupportedOperationException("[jvms]");
    }

    @Override
    public String getTempDir() throws IOException {
        throw new UnsupportedOperationException("[heap]");
    }

    @Override
    protected MBeanServerConnection getMBeanServer() throws IOException {
        throw new UnsupportedOperationException("[jvms]");
    }

    public boolean canDumpUnreferenced() {
        throw new UnsupportedOperationException("[heap]");
    }

    public String getExtension() {
        throw new UnsupportedOperationException("[heap]");
    }

    public String getHeapDumpExtension() {
        throw new UnsupportedOperationException("[heap]");
    }

    public void dumpHeap(String path, boolean includeUnreferenced) throws IOException, AgentNotSupportedException {
        throw new UnsupportedOperationException("[heap]");
    }

    public void loadAgent(int port, String options) throws IOException, AgentNotInitializedException, AgentNotLoadedException, AgentNotSupportedException {
        throw new UnsupportedOperationException("[agent]");
    }

    public String getAgentPortText() {
        throw new UnsupportedOperationException("[agent]");
    }

    public int getAgentPort() {
        throw new UnsupportedOperationException("[agent]");
    }

    public Collection<String> getDisableFlags() {
        throw new UnsupportedOperationException("[agent]");
    }

    public boolean hasClassSharing() {
        throw new UnsupportedOperationException("[agent]");
    }
}

package com.zendeno.attach;

import com.zendeno.attach.process.ProcessInfo;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A local JVM reached through the JDK attach API.
 */
public class AttachSession extends AttachTarget {
    private static final String HOTSPOT_EXTENSION = ".hprof";
    /**
     * Options that force class data sharing, with which loading an agent may crash the JVM.
     */
    private static final Set<String> SHARING_FLAGS = Set.of("-Xshare:on", "-XX:+UseSharedSpaces");

    private final int pid;
    private final String name;
    private Properties properties;
    private JMXConnector connector;

    /**
     * Instances come only from fromRecord, which never makes one for this process.
     */
    private AttachSession(int pid, String name) {
        this.pid = pid;
        this.name = name;
    }

    /**
     * This very process cannot be attached to and becomes a LocalVmTarget.
     */
    public static AttachTarget fromRecord(SessionRecord record) {
        if (record.getPid() == ProcessHandle.current().pid()) {
            return new LocalVmTarget();
        }
        return new AttachSession(record.getPid(), record.getName());
    }

    /**
     * Unlike fromRecord, the JVM is attached to at once, so one that does not support attaching fails
     * here.
     */
    public static AttachTarget fromProcess(ProcessInfo info) throws IOException, AgentNotSupportedException {
        // info is handed to fromRecord, so a ProcessInfo is a SessionRecord.
        AttachTarget target = fromRecord(info);
        // Only an AttachSession is resolved; the JVM of this process needs no attach.
        return target instanceof AttachSession ? ((AttachSession) target).resolve() : target;
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return pid + " " + name;
    }

    public boolean isSelf() {
        return pid == ProcessHandle.current().pid();
    }

    public AttachSession open() {
        return this;
    }

    /**
     * Reads the JVM's current state, so that a session found earlier reflects what the agent did
     * since.
     */
    public AttachSession resolve() throws IOException, AgentNotSupportedException {
        VirtualMachine vm = attach();
        try {
            properties = vm.getSystemProperties();
        } finally {
            vm.detach();
        }
        return this;
    }

    /**
     * A JVM that cannot be attached to shows no properties, so it counts as unprofiled.
     */
    @Override
    protected Properties getSystemProperties() {
        // Cached after the first read. Later changes by the agent show only after resolve is
        // called again.
        if (properties == null) {
            try {
                resolve();
            } catch (Exception e) {
                // The empty Properties is cached too, so a failed attach is not retried on every
                // call. isProfiled then gives false and getPort gives 0.
                properties = new Properties();
            }
        }
        return properties;
    }

    VirtualMachine attach() throws IOException, AgentNotSupportedException {
        try {
            return VirtualMachine.attach(String.valueOf(pid));
        } catch (AttachNotSupportedException e) {
            throw new AgentNotSupportedException(e.getMessage(), e);
        }
    }

    @Override
    public String getTempDir() throws IOException {
        // This is the temp directory of the target JVM, not of this process.
        String tempDir = getSystemProperties().getProperty("java.io.tmpdir");
        if (tempDir == null) {
            throw new IOException("Cannot read the temp directory of the JVM with process id " + pid);
        }
        return tempDir;
    }

    @Override
    protected MBeanServerConnection getMBeanServer() throws IOException {
        try {
            return connect();
        } catch (AgentNotSupportedException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The MXBeans are reached through the JVM's local management agent, which is started on demand.
     */
    private MBeanServerConnection connect() throws IOException, AgentNotSupportedException {
        // One connector per session, reused for every later MXBean call.
        if (connector == null) {
            connector = JMXConnectorFactory.connect(getManagementAgentAddress());
        }
        return connector.getMBeanServerConnection();
    }

    /**
     * The JMX address of the JVM's local management agent, which is started if needed.
     */
    public JMXServiceURL getManagementAgentAddress() throws IOException, AgentNotSupportedException {
        // Each call attaches anew. startLocalManagementAgent also returns the address of an agent
        // that is already running.
        VirtualMachine vm = attach();
        try {
            return new JMXServiceURL(vm.startLocalManagementAgent());
        } finally {
            vm.detach();
        }
    }

    public boolean canDumpUnreferenced() {
        return true;
    }

    public String getExtension() {
        return HOTSPOT_EXTENSION;
    }

    public String getHeapDumpExtension() {
        return HOTSPOT_EXTENSION;
    }

    /**
     * The target JVM writes the file itself, so the path must be absolute.
     */
    public void dumpHeap(String path, boolean includeUnreferenced) throws IOException, AgentNotSupportedException {
        HotSpotDiagnosticMXBean diagnostic = ManagementFactory.newPlatformMXBeanProxy(connect(),
                "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
        // HotSpot's flag is live, which is the inverse: includeUnreferenced false passes live=true
        // and dumps only reachable objects.
        diagnostic.dumpHeap(path, !includeUnreferenced);
    }

    /**
     * Loads the profiling agent, agent.jar next to the jar of these tools. It gets port=[port]
     * when a port is set, followed by the options.
     */
    public void loadAgent(int port, String options) throws IOException, AgentNotInitializedException, AgentNotLoadedException, AgentNotSupportedException {
        // Example: port 1234 with options "jdbc" gives "port=1234,jdbc", and port 0 passes the
        // options alone. options must be non-null when a port is set.
        String agentOptions = port > 0 ? "port=" + port + (options.isEmpty() ? "" : "," + options) : options;
        File agentJar;
        try {
            // This is the parent of this class's code source. When run from a class directory,
            // that is the directory above it.
            agentJar = new File(new File(AttachSession.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "agent.jar");
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        VirtualMachine vm = attach();
        try {
            // The path is absolute because the target JVM resolves it against its own working
            // directory.
            vm.loadAgent(agentJar.getAbsolutePath(), agentOptions);
        } catch (AgentLoadException e) {
            // No native library directory or extra errors are known at this point.
            throw new AgentNotLoadedException(e.getMessage(), null, null);
        } catch (AgentInitializationException e) {
            throw new AgentNotInitializedException(e.getMessage());
        } finally {
            vm.detach();
        }
    }

    /**
     * The port the profiling agent listens on, or null.
     */
    public String getAgentPortText() {
        return getSystemProperties().getProperty("zendeno.agent.port");
    }

    public int getAgentPort() {
        // Same as getPort: 0 when the agent has set no port.
        return getPort();
    }

    /**
     * The VM options on the JVM's command line that keep the profiling agent from being loaded or
     * from working.
     */
    public Collection<String> getDisableFlags() {
        // The arguments are empty when the process has ended or the OS does not report them, so no
        // flags are found then.
        String[] arguments = ProcessHandle.of(pid).flatMap(process -> process.info().arguments()).orElse(new String[0]);
        // Keeps command-line order and drops repeated flags.
        Set<String> flags = new LinkedHashSet<>();
        for (String argument : arguments) {
            if (SHARING_FLAGS.contains(argument) || argument.equals("-XX:+DisableAttachMechanism")) {
                flags.add(argument);
            }
        }
        return flags;
    }

    public boolean hasClassSharing() {
        // -XX:+DisableAttachMechanism is returned by getDisableFlags but is not class sharing, so
        // it does not count here.
        return getDisableFlags().stream().anyMatch(SHARING_FLAGS::contains);
    }
}

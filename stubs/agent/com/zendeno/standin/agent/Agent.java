// Plain stand-in for the profiling agent that runs inside a profiled JVM; it is no part of these tools.
package com.zendeno.standin.agent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Takes the option string that the tools hand to loadAgent: comma-separated key=value pairs and
 * bare words. It leaves the profiled state in the zendeno.agent.* system properties that the tools
 * read, listens on port= (bound to address=, loopback by default), registers the controller MBean,
 * writes the automated-recording snapshot= file and serves JMX on -Djprofiler.jmxServerPort.
 * Its threads are daemon threads.
 */
public class Agent {
    private static final String PREFIX = "zendeno.agent.";

    /**
     * A failure here must not keep the JVM from starting, so it is only reported.
     */
    public static void premain(String options, Instrumentation instrumentation) {
        try {
            start(options);
        } catch (Exception e) {
            System.err.println("Agent stand-in: " + e);
        }
    }

    /**
     * An exception thrown here reaches the attach side as a failed initialization.
     */
    public static void agentmain(String options, Instrumentation instrumentation) throws Exception {
        start(options);
    }

    private static synchronized void start(String options) throws Exception {
        String optionString = options != null ? options : "";
        if (Boolean.getBoolean(PREFIX + "profiled")) {
            System.err.println("Agent stand-in: already loaded, ignoring " + optionString);
            return;
        }
        Map<String, String> settings = new HashMap<>();
        for (String item : optionString.split(",")) {
            int eq = item.indexOf('=');
            if (!item.isEmpty()) {
                settings.put(eq < 0 ? item : item.substring(0, eq), eq < 0 ? "" : item.substring(eq + 1));
            }
        }
        int port = Integer.parseInt(settings.getOrDefault("port", "0"));
        long delay = millis(settings.get("delay"));
        String duration = settings.get("duration");
        long durationMillis = millis(duration);
        if (port > 0) {
            listen(port, settings.get("address"));
        }

        RemoteController controller = new RemoteController();
        controller.record("options " + optionString);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
        if (!server.isRegistered(name)) {
            server.registerMBean(controller, name);
        }
        String snapshot = settings.get("snapshot");
        if (snapshot != null) {
            record(controller, new File(snapshot), settings.getOrDefault("recording", "cpu"), delay, duration != null ? durationMillis : -1);
        }
        Integer jmxPort = Integer.getInteger("jprofiler.jmxServerPort");
        if (jmxPort != null) {
            try {
                serveJmx(server, jmxPort);
            } catch (Exception e) {
                System.err.println("Agent stand-in: no JMX server on port " + jmxPort + ": " + e);
            }
        }

        System.setProperty(PREFIX + "options", optionString);
        System.setProperty(PREFIX + "offline", String.valueOf(settings.containsKey("offline")));
        if (port > 0) {
            System.setProperty(PREFIX + "port", String.valueOf(port));
        }
        System.setProperty(PREFIX + "profiled", "true");
    }

    /**
     * 30s, 10m, 1h or a plain number of seconds; null is 0.
     */
    private static long millis(String time) {
        if (time == null || time.isEmpty()) {
            return 0;
        }
        char unit = time.charAt(time.length() - 1);
        long factor = unit == 'h' ? 3600_000 : unit == 'm' ? 60_000 : 1000;
        return factor * Long.parseLong(Character.isDigit(unit) ? time : time.substring(0, time.length() - 1));
    }

    private static void listen(int port, String address) throws IOException {
        InetAddress bindAddress = address == null || address.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address);
        ServerSocket serverSocket = new ServerSocket(port, 50, bindAddress);
        daemon("listener", () -> {
            while (true) {
                try (Socket ignored = serverSocket.accept()) {
                    System.setProperty(PREFIX + "connected", "true");
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /**
     * The snapshot is written after delay + duration, or at exit when there is no duration
     * (negative) or the JVM ends first.
     */
    private static void record(RemoteController controller, File file, String recording, long delay, long duration) {
        AtomicBoolean written = new AtomicBoolean();
        Runnable save = () -> {
            if (!written.getAndSet(true)) {
                controller.record("stopRecording");
                try {
                    controller.write(file);
                } catch (IOException e) {
                    System.err.println("Agent stand-in: cannot write " + file + ": " + e);
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(new Thread(save));
        daemon("recording", () -> {
            try {
                Thread.sleep(delay);
                controller.record("startRecording " + recording);
                if (duration >= 0) {
                    Thread.sleep(duration);
                    save.run();
                }
            } catch (InterruptedException e) {
                // the JVM ends
            }
        });
    }

    /**
     * jmx.remote.x.daemon keeps the connector server from holding the JVM alive.
     */
    private static void serveJmx(MBeanServer server, int port) throws IOException {
        LocateRegistry.createRegistry(port);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServerFactory.newJMXConnectorServer(url, Map.of("jmx.remote.x.daemon", "true"), server).start();
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, "Agent stand-in " + name);
        thread.setDaemon(true);
        thread.start();
    }
}

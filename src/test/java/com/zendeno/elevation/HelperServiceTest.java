/*
 * Drives the helper's service mode over a loopback socket: the test side listens, generates
 * handshake keys and an auth token, and accepts the helper's connection back through that
 * handshake. One test runs the helper as its own process and asks it for the JVM list, one serves
 * on a thread to check a call's extra data, and one shows that a helper with the wrong token is
 * refused and exits.
 */
package com.zendeno.elevation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.SessionRecord;
import com.zendeno.attach.service.ServiceJvmFinder;
import com.zendeno.test.Tools;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The helper's service mode as the client drives it: the helper connects back, passes the
 * handshake and serves RemoteCalls until the client closes.
 */
class HelperServiceTest {
    @Test
    void serviceModeServesTheJvmList() throws Exception {
        Process jvm = Tools.startJvm();
        File log = File.createTempFile("helper", ".log");
        // Port 0 picks a free port and the backlog of 1 takes the single helper; the 60 s timeout
        // bounds the wait in accept.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(60000);
            SecureChannel.ServerHandshake handshake = SecureChannel.generateServerKeys();
            // The helper gets port and token as arguments; the log property makes it write the
            // service log checked below.
            Process helper = startHelper(server.getLocalPort(), handshake.getAuthToken(), "-Dzendeno.logService=" + log);
            try {
                HelperClient client = new HelperClient(handshake.accept(server.accept()));
                List<SessionRecord> records = client.request(new ServiceJvmFinder.ListSessions());
                // The started JVM must be among the sessions the helper lists.
                assertTrue(records.stream().anyMatch(r -> r.getPid() == jvm.pid()), records.toString());
                client.close();
                // Closing the client must end the helper process within 30 seconds.
                assertTrue(helper.waitFor(30, TimeUnit.SECONDS), "helper still running after close");
                assertTrue(Files.readString(log.toPath()).contains("Socket connected"));
            } finally {
                helper.destroyForcibly();
            }
        } finally {
            Tools.stop(jvm);
            log.delete();
        }
    }

    @Test
    void extraDataOfACallReachesTheClient() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SecureChannel.ServerHandshake handshake = SecureChannel.generateServerKeys();
            // The service runs in this process on a daemon thread, connecting with the token and
            // serving until the client closes; any exception then is ignored.
            Thread service = new Thread(() -> {
                try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), server.getLocalPort())) {
                    HelperService.serve(SecureChannel.connectClient(socket, handshake.getAuthToken()));
                } catch (Exception ignored) {
                    // the client closed
                }
            });
            service.setDaemon(true);
            service.start();
            HelperClient client = new HelperClient(handshake.accept(server.accept()));
            WithExtraData call = new WithExtraData();
            // The preemptive timeout fails the test instead of hanging if the extra data is never
            // read.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> client.request(call));
            // execute returned 0, yet the result is 42: getResult hands back what finish read from
            // the stream, not the return value.
            assertEquals(42, call.getResult());
            client.close();
        }
    }

    /** Sends its result as extra data after the return value, as RemoteCall.finish allows. */
    static class WithExtraData implements RemoteCall<Integer> {
        /**
         * Transient, so it is not part of the serialized call; on the client it gets a value only
         * when finish reads the extra data.
         */
        private transient Integer result;

        @Override
        public Integer execute() {
            return 0;
        }

        @Override
        public Integer getResult() {
            return result;
        }

        @Override
        public void finish(ObjectOutputStream out) throws IOException {
            out.writeInt(42);
        }

        @Override
        public void finish(ObjectInputStream in) throws IOException {
            result = in.readInt();
        }
    }

    @Test
    void wrongTokenIsRefused() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(60000);
            SecureChannel.ServerHandshake handshake = SecureChannel.generateServerKeys();
            // A token from a second, unrelated set of keys.
            String otherToken = SecureChannel.generateServerKeys().getAuthToken();
            Process helper = startHelper(server.getLocalPort(), otherToken);
            try {
                // The handshake must throw IOException, and the refused helper must then exit on
                // its own.
                assertThrows(IOException.class, () -> handshake.accept(server.accept()));
                assertTrue(helper.waitFor(30, TimeUnit.SECONDS), "helper still running after refusal");
            } finally {
                helper.destroyForcibly();
            }
        }
    }

    private static Process startHelper(int port, String token, String... vmOptions) throws IOException {
        // Builds the command from java, any VM options, the tools classpath, the main class, then
        // port and token; the helper's output is discarded.
        List<String> command = new java.util.ArrayList<>(List.of(Tools.JAVA));
        command.addAll(List.of(vmOptions));
        command.addAll(List.of("-cp", Tools.TOOLS_CLASSPATH, HelperService.class.getName(), String.valueOf(port), token));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}

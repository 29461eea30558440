package com.zendeno.elevation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.SessionRecord;
import com.zendeno.attach.service.ServiceJvmFinder;
import com.zendeno.test.Tools;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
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
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(60000);
            SecureChannel.ServerHandshake handshake = SecureChannel.generateServerKeys();
            Process helper = startHelper(server.getLocalPort(), handshake.getAuthToken(), "-Dzendeno.logService=" + log);
            try {
                HelperClient client = new HelperClient(handshake.accept(server.accept()));
                List<SessionRecord> records = client.request(new ServiceJvmFinder.ListSessions());
                assertTrue(records.stream().anyMatch(r -> r.getPid() == jvm.pid()), records.toString());
                client.close();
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
    void wrongTokenIsRefused() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(60000);
            SecureChannel.ServerHandshake handshake = SecureChannel.generateServerKeys();
            String otherToken = SecureChannel.generateServerKeys().getAuthToken();
            Process helper = startHelper(server.getLocalPort(), otherToken);
            try {
                assertThrows(IOException.class, () -> handshake.accept(server.accept()));
                assertTrue(helper.waitFor(30, TimeUnit.SECONDS), "helper still running after refusal");
            } finally {
                helper.destroyForcibly();
            }
        }
    }

    private static Process startHelper(int port, String token, String... vmOptions) throws IOException {
        List<String> command = new java.util.ArrayList<>(List.of(Tools.JAVA));
        command.addAll(List.of(vmOptions));
        command.addAll(List.of("-cp", Tools.TOOLS_CLASSPATH, HelperService.class.getName(), String.valueOf(port), token));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}

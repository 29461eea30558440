/*
 * Opens an authenticated connection to a Windows helper service and sends remote calls over it.
 * Construction binds a loopback server socket, accepts in a background task while the elevated
 * installer runs with the port and auth token, and then waits for the service to connect back. The
 * channel that results is wrapped in object streams, and request sends one call at a time. A
 * single shared instance is created lazily on Windows and replaced once its socket is no longer
 * connected.
 */
package com.zendeno.elevation;

import com.zendeno.platform.Platform;
import com.zendeno.attach.Win32Helper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HelperClient {
    /**
     * Seconds to wait for the helper to connect back; default 120. It is used for the server
     * socket timeout and the accept deadline (120 → 120000 ms).
     */
    private static final int helperTimeout = Integer.getInteger("zendeno.helperTimeout", 120);
    private static final String helperDirName = "helper";

    /**
     * Volatile so that isRunning and release see the latest instance without holding the lock that
     * getInstance takes.
     */
    private static volatile HelperClient instance;

    private ObjectInputStream input;
    private ObjectOutputStream output;
    private volatile SecureChannel connection;
    private volatile Socket socket;
    private volatile boolean stopped;

    public static boolean isRunning() {
        HelperClient instance = HelperClient.instance;
        return instance != null && instance.isConnected();
    }

    /**
     * Closing before clearing sets the stopped flag, so a request in flight that hits a
     * SocketException returns the call's own result instead of throwing.
     */
    public static void release() {
        HelperClient instance = HelperClient.instance;
        if (instance != null)
            instance.close();
        HelperClient.instance = null;
    }

    /**
     * A new helper is started only on Windows and only when the current one is missing or
     * disconnected; on other platforms this returns whatever instance is stored, possibly null.
     */
    public static synchronized HelperClient getInstance() throws IOException, ElevationException, ElevationDeniedException {
        if (Platform.isWindows() && !isRunning()) {
            try {
                instance = new HelperClient();
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        }

        return instance;
    }

    private HelperClient() throws ElevationException, IOException, ElevationDeniedException, InterruptedException {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            // Port 0 picks a free loopback port; its number is what installService passes to the
            // helper.
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            serverSocket.setSoTimeout(helperTimeout * 1000);

            SecureChannel connection = connectHelper(serverSocket);
            // A null channel means the accept deadline passed with no successful handshake.
            if (connection == null)
                throw new IOException("Could not connect to service helper");
            initStreams(connection);
        } finally {
            // The listening socket is closed once a channel exists or setup failed, so no further
            // connections are accepted.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Wraps a channel that already exists and skips the installer and accept steps.
     */
    HelperClient(SecureChannel connection) throws IOException {
        initStreams(connection);
    }

    private void initStreams(SecureChannel connection) throws IOException {
        this.connection = connection;
        this.socket = connection.getSocket();

        try {
            // The output stream is created first because the ObjectInputStream constructor blocks
            // until it reads the peer's stream header; opening input first on both ends would
            // deadlock.
            output = new ObjectOutputStream(connection.getOutput());
            input = new ObjectInputStream(connection.getInput());
        } catch (IOException ex) {
            closeConnection();
            throw ex;
        }
    }

    private static SecureChannel connectHelper(ServerSocket serverSocket) throws ElevationException, ElevationDeniedException, InterruptedException, IOException {
        // The single-thread executor runs the accept loop while this thread blocks on the elevated
        // installer; shutdownNow in the finally block interrupts an accept still running if
        // installation throws.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            SecureChannel.ServerHandshake serverHandshake = SecureChannel.generateServerKeys();
            Future<SecureChannel> connectionFuture = submitAccept(serverSocket, serverHandshake, executorService);

            // Clear a pending interrupt before starting the elevated installer.
            Thread.interrupted();

            installService(String.valueOf(serverSocket.getLocalPort()), serverHandshake.getAuthToken());

            return awaitConnection(connectionFuture);
        } finally {
            executorService.shutdownNow();
        }
    }

    private static Future<SecureChannel> submitAccept(ServerSocket serverSocket, SecureChannel.ServerHandshake serverHandshake, ExecutorService executorService) throws InterruptedException {
        // Wait until the accepting task has started before returning its future.
        CountDownLatch accepterStarted = new CountDownLatch(1);

        Future<SecureChannel> connectionFuture = executorService.submit(() -> {
            accepterStarted.countDown();
            // The deadline is fixed when the task starts, so repeated accepts after failed
            // handshakes share one overall budget.
            return acceptHelper(serverSocket, serverHandshake, System.currentTimeMillis() + helperTimeout * 1000L);
        });

        accepterStarted.await();
        return connectionFuture;
    }

    /**
     * Each accept gets only the time left: 7000 ms remaining sets a 7000 ms socket timeout. The
     * loop exits with a timeout before the remainder reaches zero, because setSoTimeout(0) would
     * wait forever.
     */
    static SecureChannel acceptHelper(ServerSocket serverSocket, SecureChannel.ServerHandshake serverHandshake, long deadline) throws IOException {
        while (true) {
            long timeout = deadline - System.currentTimeMillis();
            if (timeout <= 0)
                throw new SocketTimeoutException();
            serverSocket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, timeout));
            Socket socket = serverSocket.accept();
            try {
                // A socket whose handshake fails is dropped and the loop waits for the next
                // connection until the deadline.
                return serverHandshake.accept(socket);
            } catch (IOException ignored) {}
        }
    }

    /**
     * A timeout becomes null, other I/O failures are rethrown unwrapped, and any other failure is
     * wrapped in a RuntimeException.
     */
    private static SecureChannel awaitConnection(Future<SecureChannel> connectionFuture) throws InterruptedException, IOException {
        try {
            return connectionFuture.get();
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof SocketTimeoutException)
                return null;

            if (ex.getCause() instanceof IOException)
                throw (IOException)ex.getCause();

            throw new RuntimeException(ex.getCause());
        }
    }

    private boolean isConnected() {
        Socket s = this.socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    void close() {
        // The flag is set before closing so that request can tell a deliberate shutdown from a
        // lost connection.
        stopped = true;
        closeConnection();
    }

    private void closeConnection() {
        // The volatile field is read once into a local so a concurrent close cannot null it
        // between the check and the call.
        SecureChannel connection = this.connection;
        if (connection != null)
            connection.close();
        this.connection = null;
        socket = null;
    }

    private static void installService(String port, String authToken) throws IOException, ElevationDeniedException, ElevationException {
        File jphelperExe = getHelperFile().getCanonicalFile();
        try {
            // The installer gets the listening port and the token string as plain arguments;
            // optional logging settings follow as quoted -J-D options.
            String arguments = "/run-redirect copy-and-install " + port + " " + authToken;
            String logServiceInstall = System.getProperty("zendeno.logServiceInstall");
            if (logServiceInstall != null)
                arguments += " \"-J-Dzendeno.logService=" + logServiceInstall + "\"";
            String logServicePassThrough = System.getProperty(HelperService.LOG_SERVICE_PROPERTY);
            if (logServicePassThrough != null)
                arguments += " \"-J-Dzendeno.logServicePassThrough=" + logServicePassThrough + "\"";

            final int exitCode = Win32Helper.runElevated(jphelperExe.getAbsolutePath(), arguments, jphelperExe.getParent(), 0);
            // HelperInstaller.run exits with this same code when elevation is denied, so it maps
            // to ElevationDeniedException; any other nonzero code is a generic installation error.
            if (exitCode == HelperInstaller.exitCodeDenied)
                throw new ElevationDeniedException();
            if (exitCode != 0)
                throw new IOException("service helper installation error code " + exitCode);
        } catch (Win32Helper.LaunchException ex) {
            // A failure to launch the elevated process is reported as ElevationException rather
            // than an I/O error.
            throw new ElevationException();
        }
    }

    /**
     * Executes a remote call.
     *
     * @param request a remote call
     * @return the return value of the remote call
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T request(RemoteCall<T> request) throws IOException, ElevationDeniedException, ElevationException {
        // Synchronized so each call's write, response read and finish step are not interleaved
        // with another call on the same streams. A Throwable sent back by the helper is rethrown
        // as RemoteException. The catch order matters: SocketException and RemoteException are
        // both IOExceptions, so they must come before the general clause. Only SocketException and
        // other I/O failures close the connection.
        try {
            output.writeObject(request);
            try {
                Object response = input.readObject();
                if (response instanceof Throwable) {
                    throw new RemoteException("remote", (Throwable) response);
                }
                // After a normal response the call may read further data from the same stream
                // before the next request.
                request.finish(input);
                return (T) response;
            } catch (ClassNotFoundException ex) {
                throw new IOException("error", ex);
            }
        } catch (SocketException ex) {
            closeConnection();
            // After close() a broken socket is expected, so the call returns its own result
            // instead of propagating the error.
            if (! stopped)
                throw ex;
            else
                return request.getResult();
        } catch (RemoteException ex) {
            // The helper reported the call's own failure; the connection stays usable.
            throw ex;
        } catch (IOException ex) {
            closeConnection();
            throw ex;
        }
    }

    /**
     * When the module-name property is set, the helper sits in a "helper" directory next to the
     * module, or in the module's directory if that is already named "helper" (X\bin\app.exe →
     * X\bin\helper\jphelper.exe). Otherwise it resolves to dist/bin/helper under the working
     * directory.
     */
    public static File getHelperFile() {
        File helperDir;
        String moduleName = System.getProperty("exe4j.moduleName");
        if (moduleName != null) {
            helperDir = new File(moduleName).getParentFile();
            if (!helperDir.getName().equals(helperDirName))
                helperDir = new File(helperDir, helperDirName);
        } else
            helperDir = new File(System.getProperty("user.dir"), "dist/bin/helper");
        return new File(helperDir, "jphelper.exe");
    }
}

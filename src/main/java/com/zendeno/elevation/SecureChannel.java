/*
 * Sets up an encrypted, authenticated byte stream over a socket, then wraps the socket's streams
 * so every write becomes encrypted, length-prefixed chunks that reads decrypt back. The handshake
 * has a fixed order. The server sends its public key and a nonce as frames, and the client checks
 * the key against its token. The client then sends a signature and an RSA-OAEP encrypted 128-bit
 * AES key. The server verifies the signature, decrypts the key and sends a fixed check string over
 * the new encrypted stream, which the client must read back before the channel is returned. A
 * setup failure on either side closes the socket.
 */
package com.zendeno.elevation;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides an authenticated, encrypted stream channel between two peers
 * connected over a socket.
 * <p>
 * The endpoints are asymmetrical. The server side creates the handshake
 * information ({@link com.zendeno.elevation.SecureChannel.ServerHandshake})
 * consisting of an RSA key pair and an authentication token. A client uses the
 * token in order to {@link com.zendeno.elevation.SecureChannel#connectClient(Socket, String) connect to}
 * the server; the AES session key is sent RSA-encrypted and authenticated with the token.
 */
final class SecureChannel implements Closeable {
    private static final int MAX_HANDSHAKE_SIZE = 4096;
    private static final int MAX_CHUNK_SIZE = 64 * 1024;
    /**
     * An encrypted chunk is at most 64 KiB of plaintext plus the 16-byte tag, 65552 bytes, and the
     * reader rejects any larger length prefix.
     */
    private static final int MAX_ENCRYPTED_CHUNK = MAX_CHUNK_SIZE + GcmChannelCipher.MIN_CIPHERTEXT_LENGTH;
    /**
     * The server sends this as its first encrypted data. A client whose session key or counters
     * disagree fails to decrypt it or compare it.
     */
    private static final byte[] HANDSHAKE_CHECK = "ZendeNo listener".getBytes(StandardCharsets.UTF_8);

    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;

    private SecureChannel(Socket socket, SecretKey sessionKey, boolean server) throws IOException {
        this.socket = socket;
        // One cipher object is shared by both streams, each stream using its own counter. The
        // server flag picks which nonce direction each stream uses.
        GcmChannelCipher cipher = new GcmChannelCipher(sessionKey, server);
        this.input = new DecryptingInputStream(socket.getInputStream(), cipher);
        this.output = new EncryptingOutputStream(socket.getOutputStream(), cipher);
    }

    static ServerHandshake generateServerKeys() throws IOException {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // With a 2048-bit key, OAEP with SHA-256 can encrypt up to 190 bytes, far more than
            // the 16-byte AES key.
            keyPairGenerator.initialize(2048);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            // The token is created from the encoded public key, and the client later verifies the
            // received key with it.
            AuthToken authToken = AuthToken.generate(keyPair.getPublic().getEncoded());
            return new ServerHandshake(keyPair, authToken);
        } catch (GeneralSecurityException e) {
            throw new IOException("Communication setup failed", e);
        }
    }

    static SecureChannel connectClient(Socket socket, String token) throws IOException {
        try {
            AuthToken authToken = AuthToken.parse(token);

            DataInputStream handshakeIn = new DataInputStream(socket.getInputStream());
            DataOutputStream handshakeOut = new DataOutputStream(socket.getOutputStream());
            // These reads must match the server's write order: public key first, then nonce.
            byte[] peerPublicKeyBytes = readFrame(handshakeIn);
            byte[] peerNonce = readFrame(handshakeIn);
            // The key is verified before it is used, so a key that does not match the token is
            // never used to encrypt the session key.
            if (!authToken.verify(peerPublicKeyBytes)) {
                throw new GeneralSecurityException("Authentication failed");
            }

            PublicKey peerPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(peerPublicKeyBytes));
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);
            SecretKey sessionKey = keyGenerator.generateKey();
            Cipher rsaCipher = rsaCipher();
            rsaCipher.init(Cipher.ENCRYPT_MODE, peerPublicKey, oaepSpec());
            byte[] encryptedKey = rsaCipher.doFinal(sessionKey.getEncoded());
            // The signature is computed from both the server's nonce and the encrypted key.
            byte[] signature = authToken.sign(peerNonce, encryptedKey);

            // The signature goes before the encrypted key, which is the order accept reads them.
            writeFrame(handshakeOut, signature);
            writeFrame(handshakeOut, encryptedKey);

            // false marks the client end, so its send direction matches the server's receive
            // direction.
            SecureChannel secureChannel = new SecureChannel(socket, sessionKey, false);
            byte[] handshakeCheck = new byte[HANDSHAKE_CHECK.length];
            // Blocks until the server's check string has arrived and been decrypted; a stream that
            // ends early fails with EOFException.
            new DataInputStream(secureChannel.getInput()).readFully(handshakeCheck);
            // A constant-time comparison of the expected and received check bytes.
            if (!MessageDigest.isEqual(HANDSHAKE_CHECK, handshakeCheck)) {
                throw new GeneralSecurityException("Authentication failed");
            }
            return secureChannel;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException from any step is reported as a setup failure in the same
            // way as the security errors, after the socket is closed.
            closeQuietly(socket);
            throw new IOException("Communication setup failed", e);
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
    }

    Socket getSocket() {
        return socket;
    }

    InputStream getInput() {
        return input;
    }

    OutputStream getOutput() {
        return output;
    }

    @Override
    public void close() {
        closeQuietly(socket);
    }

    private static Cipher rsaCipher() throws GeneralSecurityException {
        return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    }

    private static OAEPParameterSpec oaepSpec() {
        return new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    }

    private static void writeFrame(DataOutputStream out, byte[] bytes) throws IOException {
        // Empty and oversized frames are refused on both sides. A frame is a 4-byte length
        // followed by the bytes, so a 256-byte RSA ciphertext goes out as 260 bytes.
        if (bytes.length == 0 || bytes.length > MAX_HANDSHAKE_SIZE) {
            throw new IOException("Communication setup failed");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        int size = in.readInt();
        // The size is checked before allocating, so a bogus length cannot trigger a large
        // allocation; zero and negative sizes are rejected too.
        if (size <= 0 || size > MAX_HANDSHAKE_SIZE) {
            throw new IOException("Communication setup failed");
        }
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return bytes;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // ignore
        }
    }

    /**
     * Holds the server's key pair and token between generateServerKeys and accept. getAuthToken
     * gives the string form that the client passes to connectClient.
     */
    static final class ServerHandshake {
        private final KeyPair keyPair;
        private final AuthToken authToken;

        private ServerHandshake(KeyPair keyPair, AuthToken authToken) {
            this.keyPair = keyPair;
            this.authToken = authToken;
        }

        String getAuthToken() {
            return authToken.toToken();
        }

        SecureChannel accept(Socket socket) throws IOException {
            try {
                DataInputStream handshakeIn = new DataInputStream(socket.getInputStream());
                DataOutputStream handshakeOut = new DataOutputStream(socket.getOutputStream());
                // The order matters here: public key, then nonce, matching the client's reads.
                writeFrame(handshakeOut, keyPair.getPublic().getEncoded());

                // This is the nonce the client's signature is later checked against.
                byte[] nonce = authToken.newNonce();
                writeFrame(handshakeOut, nonce);
                byte[] authCode = readFrame(handshakeIn);
                byte[] encryptedKey = readFrame(handshakeIn);
                // The signature is checked before any RSA decryption is attempted on the client's
                // data.
                if (!authToken.verifySignature(nonce, encryptedKey, authCode)) {
                    throw new GeneralSecurityException("Authentication failed");
                }

                Cipher rsaCipher = rsaCipher();
                rsaCipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(), oaepSpec());
                byte[] sessionKeyBytes = rsaCipher.doFinal(encryptedKey);
                // Only a 16-byte key is accepted, matching the client's 128-bit AES key; any other
                // length is treated as an authentication failure.
                if (sessionKeyBytes.length != 16) {
                    throw new GeneralSecurityException("Authentication failed");
                }

                SecureChannel secureChannel = new SecureChannel(socket, new SecretKeySpec(sessionKeyBytes, "AES"), true);
                // The check string is the first encrypted message, so it uses send counter 0.
                secureChannel.getOutput().write(HANDSHAKE_CHECK);
                secureChannel.getOutput().flush();
                return secureChannel;
            } catch (GeneralSecurityException e) {
                closeQuietly(socket);
                throw new IOException("Communication setup failed", e);
            } catch (IOException e) {
                closeQuietly(socket);
                throw e;
            }
        }
    }

    private static final class EncryptingOutputStream extends OutputStream {
        private final DataOutputStream dataOut;
        private final GcmChannelCipher cipher;

        private EncryptingOutputStream(OutputStream out, GcmChannelCipher cipher) {
            this.dataOut = new DataOutputStream(out);
            this.cipher = cipher;
        }

        @Override
        public void write(int b) throws IOException {
            // Each single-byte write becomes its own chunk, costing 4 bytes of length, 1 byte of
            // data and a 16-byte tag: 21 bytes on the wire.
            write(new byte[] {(byte) b});
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            while (length > 0) {
                // Large writes are split into 64 KiB pieces, each encrypted with its own nonce.
                // For example, 150000 bytes become chunks of 65536, 65536 and 18928.
                int chunkSize = Math.min(length, MAX_CHUNK_SIZE);
                byte[] chunk = new byte[chunkSize];
                System.arraycopy(buffer, offset, chunk, 0, chunkSize);
                try {
                    byte[] encryptedChunk = cipher.encrypt(chunk);
                    // Each chunk goes out as a 4-byte ciphertext length followed by the
                    // ciphertext, and nothing is flushed here.
                    dataOut.writeInt(encryptedChunk.length);
                    dataOut.write(encryptedChunk);
                    offset += chunkSize;
                    length -= chunkSize;
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
        }

        @Override
        public void flush() throws IOException {
            dataOut.flush();
        }

        @Override
        public void close() throws IOException {
            dataOut.close();
        }
    }

    private static final class DecryptingInputStream extends InputStream {
        private final DataInputStream dataIn;
        private final GcmChannelCipher cipher;
        private byte[] block;
        private int blockPos;

        private DecryptingInputStream(InputStream in, GcmChannelCipher cipher) {
            this.dataIn = new DataInputStream(in);
            this.cipher = cipher;
        }

        @Override
        public int read() throws IOException {
            // Returns -1 only when the stream ends exactly at a chunk boundary. A stream that ends
            // inside a chunk throws EOFException from readFully instead.
            if (!fillBuffer()) {
                return -1;
            }
            return block[blockPos++] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (!fillBuffer()) {
                return -1;
            }
            // Returns at most what is left in the current chunk and never reads a second chunk in
            // the same call, e.g. 10 bytes left with length 100 returns 10.
            int result = Math.min(length, block.length - blockPos);
            System.arraycopy(block, blockPos, buffer, offset, result);
            blockPos += result;
            return result;
        }

        private boolean fillBuffer() throws IOException {
            // A new chunk is read only after the current one is fully consumed.
            if (block == null || blockPos >= block.length) {
                int encryptedChunkSize;
                try {
                    encryptedChunkSize = dataIn.readInt();
                } catch (EOFException e) {
                    return false;
                }
                // The length is bounded before allocating. Below 16 bytes cannot hold the tag, and
                // above 65552 is more than the writer ever produces.
                if (encryptedChunkSize < GcmChannelCipher.MIN_CIPHERTEXT_LENGTH
                        || encryptedChunkSize > MAX_ENCRYPTED_CHUNK) {
                    throw new IOException("Invalid data");
                }
                byte[] encryptedChunk = new byte[encryptedChunkSize];
                dataIn.readFully(encryptedChunk);
                try {
                    // Decrypting advances the receive counter, so chunks must be read in the order
                    // they were sent. A tampered or reordered chunk fails the tag check.
                    block = cipher.decrypt(encryptedChunk);
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
                // an encrypted frame is never empty, but make sure there is progress
                if (block.length == 0) {
                    throw new IOException("Invalid data");
                }
                blockPos = 0;
            }
            return true;
        }

        @Override
        public void close() throws IOException {
            dataIn.close();
        }
    }
}

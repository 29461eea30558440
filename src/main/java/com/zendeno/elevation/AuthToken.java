package com.zendeno.elevation;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances of this class describe credentials for a connection to the helper.
 */
final class AuthToken {
    private static final String macAlgorithm = "HmacSHA256";
    private static final int partLength = 32;
    private static final int digestLength = partLength;
    private static final int nonceLength = partLength;
    private static final char prefix = 'c';
    private static final char separator = '.';
    private static final SecureRandom random = new SecureRandom();

    /**
     * An SHA-256 hash of the client id.
     */
    private final byte[] hash;

    /**
     * A key needed to calculate the MAC for the handshake.
     */
    private final byte[] key;

    private AuthToken(byte[] hash, byte[] key) {
        this.hash = hash;
        this.key = key;
    }

    /**
     * Returns new credentials comprising the specified client id.
     *
     * @param client client id
     * @return new credentials
     */
    static AuthToken generate(byte[] client) {
        byte[] key = new byte[partLength];
        random.nextBytes(key);
        return new AuthToken(sha256(client), key);
    }

    /**
     * Returns credentials parsed from the specified string representation.
     *
     * @param token string representation of credentials
     * @return credentials instance
     * @throws IllegalArgumentException if the specified string is not a valid representation of credentials
     */
    static AuthToken parse(String token) {
        int sep = token == null ? -1 : token.indexOf(separator);
        // Requires a non-empty hash part after 'c' and a non-empty key part after the separator. A
        // null token is rejected here too.
        if (sep <= 1 || token.charAt(0) != prefix || sep == token.length() - 1)
            throw new IllegalArgumentException("Invalid credentials");

        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            byte[] hash = decoder.decode(token.substring(1, sep));
            byte[] key = decoder.decode(token.substring(sep + 1));
            if (hash.length != partLength || key.length != partLength)
                throw new IllegalArgumentException("Invalid credentials");
            return new AuthToken(hash, key);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Invalid credentials", ex);
        }
    }

    /**
     * Returns the string representation of these credentials.
     *
     * @return the string representation of these credentials
     */
    String toToken() {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return prefix + encoder.encodeToString(hash) + separator + encoder.encodeToString(key);
    }

    /**
     * Returns {@code true} when these credentials belong to the specified client id.
     *
     * @param client client id to verify
     * @return {@code true} when these credentials belong to the specified client id
     */
    boolean verify(byte[] client) {
        // Constant-time comparison, so the running time does not reveal how many bytes match.
        return MessageDigest.isEqual(hash, sha256(client));
    }

    /**
     * Returns a new nonce.
     *
     * @return a new nonce
     */
    byte[] newNonce() {
        final byte[] nonce = new byte[nonceLength];
        random.nextBytes(nonce);
        return nonce;
    }

    /**
     * Signs the specified nonces using these credentials.
     *
     * @param serverNonce server nonce
     * @param clientNonce client nonce
     * @return signed data
     */
    byte[] sign(byte[] serverNonce, byte[] clientNonce) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(macAlgorithm);
        mac.init(new SecretKeySpec(key, macAlgorithm));
        mac.update(serverNonce);
        return mac.doFinal(clientNonce);
    }

    /**
     * Returns {@code true} if the specified signature matches with these credentials,
     * the specified client nonce, and the specified server nonce.
     *
     * @param serverNonce server nonce
     * @param clientNonce client nonce
     * @param signature   signature
     * @return {@code true} if valid
     */
    boolean verifySignature(byte[] serverNonce, byte[] clientNonce, byte[] signature) throws GeneralSecurityException {
        // A null signature is rejected before any MAC is computed.
        return signature != null && MessageDigest.isEqual(sign(serverNonce, clientNonce), signature);
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }
}

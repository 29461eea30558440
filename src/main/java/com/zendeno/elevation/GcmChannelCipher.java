/*
 * Encrypts and decrypts whole messages with AES-GCM for one end of a channel. Each 12-byte nonce
 * is derived from a direction number and a per-direction message counter rather than sent over the
 * wire. The two ends are built with opposite server flags, so one end's send direction equals the
 * other's receive direction. Both ends must process messages in the same order for their counters
 * to agree.
 */
package com.zendeno.elevation;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class GcmChannelCipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * Every ciphertext carries a 16-byte tag, so shorter input cannot be valid, and an empty
     * plaintext encrypts to exactly 16 bytes.
     */
    static final int MIN_CIPHERTEXT_LENGTH = TAG_BITS / 8;
    private static final int DIRECTION_SEND = 0;
    private static final int DIRECTION_RECEIVE = 1;

    private final SecretKey key;
    private final int sendDirection;
    private final int receiveDirection;
    private long sendCounter;
    private long receiveCounter;

    GcmChannelCipher(SecretKey key, boolean server) {
        this.key = key;
        this.sendDirection = server ? DIRECTION_SEND : DIRECTION_RECEIVE;
        this.receiveDirection = server ? DIRECTION_RECEIVE : DIRECTION_SEND;
    }

    byte[] encrypt(byte[] plainText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(sendDirection, sendCounter)));
        byte[] encrypted = cipher.doFinal(plainText);
        // The counter advances only after a successful encryption, so a failed call does not use
        // up a nonce.
        sendCounter += 1;
        return encrypted;
    }

    byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        if (encrypted.length < MIN_CIPHERTEXT_LENGTH) {
            throw new GeneralSecurityException("Invalid data");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(receiveDirection, receiveCounter)));
        byte[] decrypted = cipher.doFinal(encrypted);
        receiveCounter += 1;
        return decrypted;
    }

    private static byte[] nonce(int direction, long counter) {
        // Four bytes of direction followed by eight bytes of counter fill the 12 bytes exactly.
        // For example, direction 1 with counter 5 gives 00000001 followed by 0000000000000005.
        return ByteBuffer.allocate(IV_LENGTH).putInt(direction).putLong(counter).array();
    }
}

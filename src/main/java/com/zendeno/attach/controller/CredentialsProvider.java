package com.zendeno.attach.controller;

/**
 * Asks for the credentials of a JMX server that requires authentication.
 */
public interface CredentialsProvider {
    /**
     * @return the credentials, or null when the user canceled
     */
    Credentials askCredentials();
}

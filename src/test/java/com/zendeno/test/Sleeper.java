package com.zendeno.test;

/**
 * A plain JVM for the tests to find, attach to and profile.
 */
public class Sleeper {
    public static void main(String[] args) throws InterruptedException {
        // This sleeps for ever; the tests end it with destroyForcibly.
        Thread.sleep(Long.MAX_VALUE);
    }
}

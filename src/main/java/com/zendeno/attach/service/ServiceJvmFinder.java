package com.zendeno.attach.service;

import com.zendeno.attach.AttachSession;
import com.zendeno.elevation.ElevationException;
import com.zendeno.elevation.ElevationFailedException;

import java.io.IOException;
import java.util.List;

/**
 * Finds the JVMs that run as Windows services through the elevated helper.
 */
public class ServiceJvmFinder {
    public static void findServiceJvms(List<AttachSession> jvms) throws ElevationException, ElevationFailedException, IOException {
        throw new UnsupportedOperationException("[helper]");
    }
}

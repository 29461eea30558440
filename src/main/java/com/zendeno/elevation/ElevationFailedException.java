package com.zendeno.elevation;

/**
 * Thrown when the elevated helper was launched but could not do its work with administrator rights.
 */
public class ElevationFailedException extends Exception {
}

package com.zendeno.elevation;

/**
 * Thrown when the user or the system denied the elevation of the helper.
 */
public class ElevationDeniedException extends ElevationFailedException {
}

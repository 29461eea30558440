/*
 * Checked exception raised when the elevated helper launch fails.
 */
package com.zendeno.elevation;

public class ElevationException extends Exception {
}

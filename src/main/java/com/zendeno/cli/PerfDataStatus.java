package com.zendeno.cli;

/**
 * State of the hsperfdata directory as found by {@link PerfDataInfo#refresh()}.
 */
public enum PerfDataStatus {
    UNKNOWN, OK, NO_DIRECTORY, PARENT_NO_DIRECTORY, NOT_ACCESSIBLE;

    /**
     * An unknown or empty name reads as UNKNOWN.
     */
    public static PerfDataStatus fromString(String name) {
        // Names must match exactly, case included; null also gives UNKNOWN, since equals(null) is
        // false.
        for (PerfDataStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}

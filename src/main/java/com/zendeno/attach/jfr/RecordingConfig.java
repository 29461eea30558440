package com.zendeno.attach.jfr;

/**
 * Settings of a new JFR recording: custom settings text, else the named base settings.
 */
public class RecordingConfig {
    /**
     * When set, these settings are used in place of the base settings.
     */
    private final String userSettings;
    private final String baseSettings;
    private final long maxSize;

    public RecordingConfig(String userSettings, String baseSettings, long maxSize) {
        this.userSettings = userSettings;
        this.baseSettings = baseSettings;
        this.maxSize = maxSize;
    }

    /**
     * The custom settings, a JFC XML text, or null.
     */
    public String getUserSettings() {
        return userSettings;
    }

    /**
     * The name of the predefined settings to use without custom settings, "default" if none is given.
     */
    public String getBaseSettings() {
        // Only null turns into "default"; an empty name is returned as given.
        return baseSettings != null ? baseSettings : "default";
    }

    /**
     * The maximum size of the recording's data on disk in bytes; 0 leaves it unset.
     */
    public long getMaxSize() {
        return maxSize;
    }
}

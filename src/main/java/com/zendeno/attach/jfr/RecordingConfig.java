package com.zendeno.attach.jfr;

/**
 * Settings of a new JFR recording: custom settings text, else the named base settings.
 */
public class RecordingConfig {
    private final String userSettings;
    private final String baseSettings;
    private final long maxSize;

    public RecordingConfig(String userSettings, String baseSettings, long maxSize) {
        this.userSettings = userSettings;
        this.baseSettings = baseSettings;
        this.maxSize = maxSize;
    }
}

package com.zendeno.attach.files;

import com.zendeno.platform.Platform;

/**
 * Platform features of the attach tools. File ownership can be changed on POSIX systems only, and
 * the hsperfdata directories are not used where zendeno.hsperfDisabled is set.
 */
public class FeatureFlags {
    /**
     * Both flags are read once, when the class loads.
     */
    public static final boolean ownershipSupported = !Platform.isWindows();
    /**
     * True only when the property is "true", in any case; unset means false.
     */
    public static final boolean hsperfDisabled = Boolean.getBoolean("zendeno.hsperfDisabled");
}

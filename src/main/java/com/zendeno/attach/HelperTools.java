package com.zendeno.attach;

import com.zendeno.cli.EnableApplication;
import com.zendeno.cli.HprofApplication;

/**
 * The tools that the elevated helper can run in its own process.
 */
public class HelperTools {
    public enum HelperTool {
        /**
         * Each tool names the application class that the helper runs for it.
         */
        JPENABLE(EnableApplication.class), JPDUMP(HprofApplication.class);

        public final Class<?> mainClass;

        HelperTool(Class<?> mainClass) {
            this.mainClass = mainClass;
        }
    }
}

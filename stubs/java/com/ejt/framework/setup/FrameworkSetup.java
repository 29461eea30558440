// Stand-in for the outside framework's setup, written from its callers in src/.
package com.ejt.framework.setup;

import com.ejt.framework.CommonApplicationServices;

public class FrameworkSetup {
    /**
     * There is nothing to set up here; the application services must have been set before.
     */
    public static void init() {
        if (CommonApplicationServices.getInstance() == null) {
            throw new IllegalStateException("no application services set");
        }
    }
}

package com.zendeno.attach;

import java.util.List;

/**
 * Lists the live JVMs whose hsperfdata files lie under the hsperfdata directory.
 */
public class SessionScope {
    public enum SessionScopeType {
        ALL_SESSIONS, CURRENT_SESSION_ONLY
    }

    public static List<SessionRecord> list(SessionScopeType type) {
        throw new UnsupportedOperationException("[jvms]");
    }
}

package com.zendeno.attach;

import java.io.Serializable;

/**
 * A JVM found in a session scope: its process id and name. It is serializable because the elevated
 * helper sends it back to the client.
 */
public class SessionRecord implements Serializable {
    /**
     * Both fields are final and serialized as they are; pid is the int form of the process id.
     */
    private final int pid;
    private final String name;

    public SessionRecord(int pid, String name) {
        this.pid = pid;
        this.name = name;
    }

    public int getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }
}

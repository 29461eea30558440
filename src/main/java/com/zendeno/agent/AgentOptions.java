/*
 * Maps each AgentOption to the names the agent accepts it under. The first name in each list is
 * the canonical one, which getName returns.
 */
package com.zendeno.agent;

import java.util.Arrays;
import java.util.List;

/**
 * Names under which the agent accepts the recording options; the first alias is the name.
 */
public class AgentOptions {
    public static String getName(AgentOption option) {
        // get(0) cannot fail, since every switch branch returns at least one alias.
        return getAliases(option).get(0);
    }

    public static List<String> getAliases(AgentOption option) {
        switch (option) {
        case JDBC:
            return Arrays.asList("jdbc");
        case JPA:
            return Arrays.asList("jpa", "hibernate");
        case HTTP_SERVER:
            return Arrays.asList("servlet", "httpserver");
        case HTTP_CLIENT:
            return Arrays.asList("httpclient");
        case SOCKETS:
            return Arrays.asList("sockets", "socket");
        case FILES:
            return Arrays.asList("files", "file");
        // ALL_CUSTOM has no case of its own and lands here as "custom".
        default:
            return Arrays.asList("custom");
        }
    }
}

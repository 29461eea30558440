// Plain stand-in for the profiling agent that runs inside a profiled JVM; it is no part of these tools.
package com.zendeno.standin.agent;

import java.lang.instrument.Instrumentation;

public class Agent {
    public static void premain(String options, Instrumentation instrumentation) {
        agentmain(options, instrumentation);
    }

    public static void agentmain(String options, Instrumentation instrumentation) {
        throw new UnsupportedOperationException("[agent]");
    }
}

package com.zendeno.attach;

import net.n3.nanoxml.IXMLElement;

/**
 * A JVM process found in the operating system's process list.
 */
public class RemoteVm {
    public int getProcessId() {
        throw new UnsupportedOperationException("[jvms]");
    }

    public IXMLElement toXmlElement() {
        throw new UnsupportedOperationException("[jvms]");
    }
}

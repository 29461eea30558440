/*
 * A process id and name, written as a jvm XML element with pid and name attributes.
 */
package com.zendeno.attach;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

/**
 * A JVM process found in the operating system's process list.
 */
public class RemoteVm {
    private final int processId;
    private final String name;

    public RemoteVm(int processId, String name) {
        this.processId = processId;
        this.name = name;
    }

    public int getProcessId() {
        return processId;
    }

    /**
     * Unlike AttachTarget.toXml, this adds no profiled, offline, connected or port attributes.
     */
    public IXMLElement toXmlElement() {
        XMLElement element = new XMLElement("jvm");
        element.setAttribute("pid", String.valueOf(processId));
        element.setAttribute("name", name);
        return element;
    }
}

package com.zendeno.attach.jfr;

import net.n3.nanoxml.IXMLElement;

/**
 * The JFR state of a JVM, reported as XML.
 */
public class AttachResult {
    public IXMLElement createXml() {
        throw new UnsupportedOperationException("[jfr]");
    }
}

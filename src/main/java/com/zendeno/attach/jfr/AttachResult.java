/*
 * Converts a list of JFR recording descriptions into a nanoxml tree. Each entry becomes one
 * recording element, in list order, with each property written as a string attribute.
 */
package com.zendeno.attach.jfr;

import java.util.List;

import jdk.management.jfr.RecordingInfo;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

/**
 * The JFR state of a JVM, reported as XML: one child per recording.
 */
public class AttachResult {
    private final List<RecordingInfo> recordings;

    public AttachResult(List<RecordingInfo> recordings) {
        this.recordings = recordings;
    }

    public IXMLElement createXml() {
        XMLElement jfr = new XMLElement("jfr");
        for (RecordingInfo info : recordings) {
            XMLElement recording = new XMLElement("recording");
            // Numbers and flags are written with String.valueOf, so id and sizes appear as decimal
            // text, and toDisk and dumpOnExit as true or false.
            recording.setAttribute("id", String.valueOf(info.getId()));
            recording.setAttribute("name", info.getName());
            recording.setAttribute("state", info.getState());
            recording.setAttribute("startTime", String.valueOf(info.getStartTime()));
            recording.setAttribute("size", String.valueOf(info.getSize()));
            recording.setAttribute("maxSize", String.valueOf(info.getMaxSize()));
            recording.setAttribute("toDisk", String.valueOf(info.isToDisk()));
            recording.setAttribute("dumpOnExit", String.valueOf(info.getDumpOnExit()));
            // A recording without a destination gets no destination attribute, so readers must
            // treat it as optional.
            if (info.getDestination() != null)
                recording.setAttribute("destination", info.getDestination());
            jfr.addChild(recording);
        }
        return jfr;
    }
}

package com.zendeno.attach;

import com.zendeno.attach.jfr.AttachResult;
import com.zendeno.attach.jfr.RecordingConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jdk.management.jfr.FlightRecorderMXBean;
import jdk.management.jfr.RecordingInfo;

import net.n3.nanoxml.XMLElement;

/**
 * A local JVM that the tools can work with.
 */
public abstract class AttachTarget {
    public abstract int getPid();

    public abstract String getTempDir() throws IOException;

    /**
     * The MBean server of the JVM, through which its platform MXBeans are used.
     */
    protected abstract MBeanServerConnection getMBeanServer() throws IOException;

    /**
     * The system properties of the JVM; the profiling agent leaves its state there.
     */
    protected abstract Properties getSystemProperties();

    public abstract String getName();

    public boolean isProfiled() {
        // parseBoolean gives false for a missing property, so a JVM without the agent is not
        // profiled.
        return Boolean.parseBoolean(getSystemProperties().getProperty("zendeno.agent.profiled"));
    }

    public boolean isOffline() {
        return Boolean.parseBoolean(getSystemProperties().getProperty("zendeno.agent.offline"));
    }

    public boolean isConnected() {
        return Boolean.parseBoolean(getSystemProperties().getProperty("zendeno.agent.connected"));
    }

    public int getPort() {
        // 0 when no port is set. A value that is not a number throws NumberFormatException.
        return Integer.parseInt(getSystemProperties().getProperty("zendeno.agent.port", "0"));
    }

    /**
     * Every attribute reads the system properties; for an AttachSession, the first read may attach
     * to the JVM.
     */
    public XMLElement toXml() {
        XMLElement element = new XMLElement("jvm");
        element.setAttribute("pid", String.valueOf(getPid()));
        element.setAttribute("name", getName());
        element.setAttribute("profiled", String.valueOf(isProfiled()));
        element.setAttribute("offline", String.valueOf(isOffline()));
        element.setAttribute("connected", String.valueOf(isConnected()));
        element.setAttribute("port", String.valueOf(getPort()));
        return element;
    }

    // JFR, through the JVM's FlightRecorderMXBean

    /**
     * The name of the recording that startJfrRecording starts, by which later runs find it again.
     */
    private static final String JFR_RECORDING_NAME = "ZendeNo";

    public void startJfrRecording(boolean dumpOnExit, RecordingConfig config) throws Exception {
        withFlightRecorder(recorder -> {
            long id = recorder.newRecording();
            // If configuring or starting fails, the new recording is closed again, so no
            // half-set-up recording stays in the JVM.
            try {
                // User settings take precedence; the predefined base settings are used only when
                // there are none.
                if (config.getUserSettings() != null)
                    recorder.setConfiguration(id, config.getUserSettings());
                else
                    recorder.setPredefinedConfiguration(id, config.getBaseSettings());
                Map<String, String> options = new HashMap<>();
                options.put("name", JFR_RECORDING_NAME);
                options.put("dumpOnExit", String.valueOf(dumpOnExit));
                // A maxSize of 0 or less leaves the JVM's default size limit.
                if (config.getMaxSize() > 0)
                    options.put("maxSize", String.valueOf(config.getMaxSize()));
                recorder.setRecordingOptions(id, options);
                recorder.startRecording(id);
            } catch (RuntimeException ex) {
                recorder.closeRecording(id);
                throw ex;
            }
            return null;
        });
    }

    /**
     * Writes the recording with the given id, or the one that startJfrRecording started, to path;
     * the JVM writes the file.
     */
    public void dumpJfrRecording(String path, Integer recordingId) throws Exception {
        writeJfrFile(path, recorder -> {
            // An explicit id is used as given, even for a recording that is not running.
            recorder.copyTo(recordingId != null ? recordingId : findJfrRecording(recorder), path);
            return null;
        });
    }

    /**
     * Stops the recording that startJfrRecording started and writes it to path.
     */
    public void stopJfrRecording(String path) throws Exception {
        writeJfrFile(path, recorder -> {
            long id = findJfrRecording(recorder);
            // Stopped before the copy so the file holds the whole recording. It is closed only
            // after the copy succeeded.
            recorder.stopRecording(id);
            recorder.copyTo(id, path);
            recorder.closeRecording(id);
            return null;
        });
    }

    public AttachResult getJfrInfo() throws Exception {
        return withFlightRecorder(recorder -> new AttachResult(recorder.getRecordings()));
    }

    /**
     * JFR needs no unlocking since JDK 11: true once the JVM's flight recorder answers.
     */
    public boolean unlockJfr() throws Exception {
        // A null list counts as no answer.
        return withFlightRecorder(recorder -> recorder.getRecordings() != null);
    }

    /**
     * The running recording named JFR_RECORDING_NAME, else the newest running recording.
     */
    private long findJfrRecording(FlightRecorderMXBean recorder) throws IOException {
        long named = -1;
        long newest = -1;
        for (RecordingInfo info : recorder.getRecordings()) {
            // Only running recordings count; stopped or closed ones are skipped.
            if (info.getState().equals("RUNNING")) {
                // The highest id counts as the newest.
                newest = Math.max(newest, info.getId());
                if (JFR_RECORDING_NAME.equals(info.getName()))
                    named = Math.max(named, info.getId());
            }
        }
        if (newest < 0)
            throw new IOException("No running JFR recording in the JVM with process id " + getPid());
        // Example: with ZendeNo running as id 3 and another recording as id 7, id 3 is chosen.
        return named >= 0 ? named : newest;
    }

    /**
     * A failed write removes the file that was reserved for it while it is still empty.
     */
    private void writeJfrFile(String path, JfrCall<Void> call) throws Exception {
        try {
            withFlightRecorder(call);
        } catch (Exception ex) {
            File file = new File(path);
            // length is 0 for a missing file too, and delete then does nothing. A partly written
            // file is kept.
            if (file.length() == 0)
                file.delete();
            throw ex;
        }
    }

    private interface JfrCall<T> {
        T call(FlightRecorderMXBean recorder) throws Exception;
    }

    /**
     * Calls the JVM's FlightRecorderMXBean. A failure that says commercial features must be
     * unlocked first becomes a CommercialFeatureException.
     */
    private <T> T withFlightRecorder(JfrCall<T> call) throws Exception {
        try {
            // A new proxy is made on each call, on the JDK's FlightRecorder MXBean name.
            return call.call(JMX.newMXBeanProxy(getMBeanServer(), new ObjectName("jdk.management.jfr:type=FlightRecorder"), FlightRecorderMXBean.class));
        } catch (Exception ex) {
            // The whole cause chain is searched case-insensitively; the original exception is kept
            // as the cause.
            for (Throwable t = ex; t != null; t = t.getCause()) {
                if (t.getMessage() != null && t.getMessage().toLowerCase().contains("commercial feature"))
                    throw new CommercialFeatureException(t.getMessage(), ex);
            }
            throw ex;
        }
    }
}

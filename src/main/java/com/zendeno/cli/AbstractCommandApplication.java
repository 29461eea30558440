/*
 * Base class for command-line tools that locate a local JVM, attach to it and exit with a status
 * code. findJvm gathers sessions through collectJvms, sorts them by pid and may add Windows
 * service JVMs. It keeps those accepted by a JvmFilter and an optional pid, and falls back to a
 * direct process-table lookup for an explicit pid. It then opens the only match or asks the user
 * to choose one. Subclasses must call initAttach before attaching and supply getProgramName for
 * the sudo hints printed to the user.
 */
package com.zendeno.cli;

import com.ejt.framework.util.TextUtils;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.platform.Platform;
import com.zendeno.platform.RuntimeSetup;
import com.zendeno.agent.util.PlatformUtils;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.AttachInitializer;
import com.zendeno.attach.AttachInitializer.InitializationException;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.AttachSession;
import com.zendeno.attach.AttachTarget;
import com.zendeno.attach.LinePrinter;
import com.zendeno.attach.SessionRecord;
import com.zendeno.attach.SessionScope;
import com.zendeno.attach.SessionScope.SessionScopeType;
import com.zendeno.attach.process.HsperfRegistry;
import com.zendeno.attach.process.ProcessAccessDeniedException;
import com.zendeno.attach.process.ProcessInfo;
import com.zendeno.attach.files.FeatureFlags;
import com.zendeno.attach.service.ServiceJvmFinder;
import com.zendeno.elevation.ElevationException;
import com.zendeno.elevation.ElevationFailedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractCommandApplication extends CommandLineApp implements LinePrinter {
    /**
     * Read once when the class loads; every debug line and stack trace printed to stderr in this
     * class is gated on it.
     */
    public static final boolean debugAttach = Boolean.getBoolean("zendeno.debugAttach");

    @Override
    protected boolean needsUsage() {
        return true;
    }

    @Override
    public void printLine(String s) {
        console.println(s);
    }

    /**
     * Returns an opened session. When nothing matches it reports an error, calls exitFailure and
     * returns null, so callers must treat null as "no JVM".
     */
    protected final AttachSession findJvm(JvmFilter jvmFilter, Integer pid)
            throws UserCanceledException {
        List<AttachSession> jvms = listJvms(SessionScopeType.ALL_SESSIONS);
        // Sorting by ascending pid gives the selection menu a stable order, because the two lists
        // built below keep this order.
        jvms.sort(Comparator.comparingInt(AttachSession::getPid));
        
        // The service search runs only when no pid was given, on Windows, when the RMI classes can
        // be loaded, and when the user answers yes; the default answer is no.
        if (pid == null && Platform.isWindows() && isRmiAvailable()
                && console.askYesNo(AttachMessages.message("search.for.jvms.as.service.console"), false)) {
            console.setStatusMessage(AttachMessages.message("searching.for.service.jvms.console"));
            try {
                // An ElevationException is ignored silently. Elevation failures and I/O errors
                // only print an error, and the method continues with the JVMs it already has.
                ServiceJvmFinder.findServiceJvms(jvms);
            } catch (ElevationException e) {
                // ignored
            } catch (ElevationFailedException e) {
                showError(AttachMessages.message("service.helper.admin.error.console"));
            } catch (IOException e) {
                showError(AttachMessages.message("service.helper.error.console"));
                if (debugAttach) {
                    debugLog("Exception: ");
                    e.printStackTrace(System.err);
                }
            } finally {
                // Clears the progress indicator whether the service search succeeded or failed.
                console.setIndeterminateProgress(false);
            }
        }

        // Parallel lists: entry i of displayedJvms is the label for filteredJvms entry i, so the
        // index returned by askOption selects from both.
        List<AttachSession> filteredJvms = new ArrayList<>();
        List<String> displayedJvms = new ArrayList<>();

        for (AttachSession jvm : jvms) {
            addIfMatching(jvm, jvmFilter, pid, filteredJvms, displayedJvms);
        }

        // An explicit pid that none of the listed sessions matched is looked up directly in the
        // hsperf process table. A FileNotFoundException is swallowed and leads to the "not found"
        // message below; it must be caught before IOException because it is a subclass of it.
        if (displayedJvms.isEmpty() && pid != null && PlatformUtils.isAttachSupported()) {
            try {
                ProcessInfo pi = HsperfRegistry.processTable.lookup(pid);
                if (pi != null) {
                    AttachTarget target = AttachSession.fromProcess(pi);
                    // Only AttachSession targets can be opened by this method, so other target
                    // kinds are dropped.
                    if (target instanceof AttachSession) {
                        addIfMatching((AttachSession) target, jvmFilter, pid, filteredJvms, displayedJvms);
                    }
                }
            } catch (ProcessAccessDeniedException e) {
                showError("Access was denied for process with id " + pid + ".");
            } catch (FileNotFoundException e) {
                // Swallow
            } catch (IOException e) {
                showError(e.getMessage());
            } catch (AgentNotSupportedException e) {
                showError("Attach is not supported for process with id " + pid + ".");
            }
        }

        // Without a pid, the filter's own "none found" text is shown; with a pid, a message naming
        // that pid is shown instead.
        if (displayedJvms.isEmpty()) {
            if (pid == null) {
                showError(jvmFilter.getMessage());
            } else {
                showError(AttachMessages.message("no.jvm.0.found.as.same.user", pid));
            }
            if (!Platform.isWindows()) {
                console.println();
                console.println(AttachMessages.message("jvm.running.as.different.user.restart.as"));
                console.println("    sudo -u [user] " + getProgramName());
            }
            exitFailure();
            // Reached only if exitFailure returns; the null tells the caller that no JVM was
            // chosen.
            return null;
        }
        // A single match is connected to without asking the user.
        if (displayedJvms.size() == 1) {
            console.println(AttachMessages.message("connecting.to.0.console", displayedJvms.get(0)));
            return filteredJvms.get(0).open();
        }

        int choice = console.askOption(AttachMessages.message("select.jvm.console"),
                displayedJvms.toArray(new String[0]), null, -1, true, true);

        if (choice == -1) {
            showError(AttachMessages.message("no.jvm.selected.console"));
            exitFailure();
        }
        return filteredJvms.get(choice).open();
    }

    /**
     * Display labels are truncated to 70 characters so that long JVM names fit in the menu.
     */
    private void addIfMatching(AttachSession jm, JvmFilter jvmFilter, Integer pid, 
            List<AttachSession> filteredJvms, List<String> displayedJvms) {
        if (matchesFilter(jm, jvmFilter, pid)) {
            filteredJvms.add(jm);
            displayedJvms.add(TextUtils.truncate(jm.getDisplayName(), 70));
        }
    }

    /**
     * Without a pid, any JVM the filter accepts qualifies, except this tool's own process. With a
     * pid, only that pid can match. If that JVM is found but the filter rejects it, the method
     * stops with the filter's specific reason; for example, pid 1234 is unprofiled under PROFILED,
     * which yields the "not profiled" message.
     */
    private boolean matchesFilter(AttachSession jm, JvmFilter jvmFilter, Integer pid) {
        if (pid == null) {
            return jvmFilter.accepts(jm) && !jm.isSelf();
        }
        if (jm.getPid() == pid) {
            if (jvmFilter.accepts(jm)) {
                return true;
            }
            showError(jvmFilter.describeMissing(pid));
            exitFailure();
        }
        return false;
    }

    /**
     * Keeps only AttachSession targets, with one entry per pid.
     */
    public static List<AttachSession> listJvms(SessionScopeType sessionScopeType) {
        ArrayList<AttachSession> jvms = new ArrayList<AttachSession>();
        collectJvms(jvms, AttachSession.class, sessionScopeType);
        return jvms;
    }

    /**
     * Keeps every AttachTarget kind, not only AttachSession.
     */
    protected List<AttachTarget> listSessionJvms(SessionScopeType sessionScopeType) {
        ArrayList<AttachTarget> jvms = new ArrayList<AttachTarget>();
        collectJvms(jvms, AttachTarget.class, sessionScopeType);
        return jvms;
    }

    /**
     * Converts each session record with fromRecord and keeps the results that are instances of
     * cls. The processed set lives only for this call, so when two records share a pid, the first
     * one wins.
     */
    protected static <T extends AttachTarget> void collectJvms(List<T> list, Class<T> cls, SessionScopeType sessionScopeType) {
        List<SessionRecord> sessions = SessionScope.list(sessionScopeType);
        Set<Integer> processed = new HashSet<>();
        for (SessionRecord session : sessions) {
            if (debugAttach) {
                debugLog("Checking " + session.getPid() + " " + session.getName());
            }
            AttachTarget p = AttachSession.fromRecord(session);            
            if (cls.isInstance(p)) {
                addUnique(list, processed, cls.cast(p));
            }
        }
    }

    /**
     * Target details are logged before the duplicate check, so skipped duplicates also appear in
     * the debug output.
     */
    private static <T extends AttachTarget> void addUnique(List<T> list, Set<Integer> processed, T p) {
        if (debugAttach) {
            logJvmDetails(p);
        }
        int pid = p.getPid();
        if (processed.contains(pid)) {
            if (debugAttach) {
                debugLog("Skip " + pid + " because it was already processed");
            }
            return;
        }
        processed.add(pid);
        list.add(p);
    }

    /**
     * Prints with a "DEBUG> " prefix to stderr, and only when debugAttach is set.
     */
    public static void debugLog(String message) {
        if (debugAttach) {
            System.err.println("DEBUG> " + message);
        }
    }

    private static void logJvmDetails(AttachTarget p) {
        debugLog("Profiled: " + p.isProfiled());
        debugLog("Offline: " + p.isOffline());
        debugLog("Connected: " + p.isConnected());
        debugLog("Port: " + p.getPort());
    }

    /**
     * Each constant carries the message shown when no JVM matches without a pid, plus
     * describeMissing for a pid that exists but is rejected. ALL accepts every session, so
     * matchesFilter never calls its describeMissing.
     */
    public enum JvmFilter {
        PROFILED(AttachMessages.message("no.profiled.jvms.console")) {
            @Override
            public String describeMissing(int pid) {
                return AttachMessages.message("jvm.0.not.profiled.console", pid);
            }
        },
        UNPROFILED(AttachMessages.message("no.unprofiled.jvms.console")) {
            @Override
            public String describeMissing(int pid) {
                return AttachMessages.message("jvm.0.not.unprofiled", pid);
            }
        },
        ALL(AttachMessages.message("no.jvms.console")) {
            @Override
            public String describeMissing(int pid) {
                return "<error>";
            }
        };

        private final String message;

        JvmFilter(String message) {
            this.message = message;
        }

        public abstract String describeMissing(int pid);

        public String getMessage() {
            return message;
        }

        public boolean accepts(AttachSession jm) {
            boolean profiled = jm.isProfiled();
            // && binds tighter than ||, so this reads as (profiled and PROFILED) or (unprofiled
            // and UNPROFILED) or ALL. For example, a profiled JVM under UNPROFILED gives false.
            return profiled && this == PROFILED || !profiled && this == UNPROFILED || this == ALL;
        }
    }

    /**
     * Safe to call with null. Prints the sudo hint only when findOwnerUser names a different user.
     */
    protected void hintOtherUser(AttachSession jm) {
        if (jm != null) {
            String owner = findOwnerUser(jm.getPid());
            if (owner != null) {
                console.println(AttachMessages.message("jvm.running.with.different.user.console"));
                console.println(AttachMessages.message("run.tool.with.console"));
                console.println("    sudo -u " + owner + " " + getProgramName());
            }
        }
    }

    /**
     * Works only off Windows and macOS with hsperf enabled. It scans hsperfdata_<user> directories
     * for a file named after the pid. For example, a file 42 inside hsperfdata_app yields "app"
     * for pid 42. The first matching directory decides the result. It returns null when the owner
     * equals the USER environment variable or when no directory holds the pid.
     */
    public static String findOwnerUser(int pid) {
        if (!Platform.isWindows() && !Platform.isMacOs() && !FeatureFlags.hsperfDisabled) {
            File[] hsperfDirs = HsperfRegistry.directory().listFiles();
            if (hsperfDirs != null) {
                for (File dir : hsperfDirs) {
                    if (dir.isDirectory() && dir.getName().startsWith("hsperfdata_")) {
                        if (containsPid(pid, dir)) {
                            String user = dir.getName().substring("hsperfdata_".length());
                            if (user.equals(System.getenv("USER"))) {
                                return null;
                            } else {
                                return user;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Probes by loading the class. Any Throwable, for example when the java.rmi module is absent
     * from the runtime, counts as unavailable.
     */
    private static boolean isRmiAvailable() {
        try {
            Class.forName("java.rmi.RemoteException");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Compares each file name exactly with the decimal pid. An unreadable directory, for which
     * listFiles returns null, counts as not containing it.
     */
    private static boolean containsPid(int pid, File directory) {
        File[] list = directory.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.getName().equals(String.valueOf(pid))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prints the stack trace to stderr, then exits with status 1.
     */
    protected void handleError(Throwable e) {
        e.printStackTrace();
        exitFailure();
    }

    protected void exitSuccess() {
        exit(0);
    }

    protected void exitFailure() {
        exit(1);
    }

    /**
     * Must run before any attach call. On failure it prints the detail and then the message, and
     * it ends the process with System.exit(1) directly rather than through exit.
     */
    protected void initAttach() {
        try {
            AttachInitializer.initialize();
            RuntimeSetup.configure();
        } catch (InitializationException e) {
            showFailure(e.getDetail());
            showFailure(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Used in the "sudo -u" hints as the command the user should rerun.
     */
    protected abstract String getProgramName();
}

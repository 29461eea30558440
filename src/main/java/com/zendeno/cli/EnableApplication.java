/*
 * Attaches to a local JVM chosen by process ID and either loads a profiling agent into it or runs
 * a one-off action on it. execute() picks exactly one branch from the fields that
 * CommandLineOptions.parseArguments fills. The machine-readable branches (listing, port attach,
 * heap dump and the JFR start, dump, stop, info and unlock actions) each print one XML element to
 * standard output and exit. The interactive branch finds an unprofiled JVM, asks for GUI or
 * offline mode and builds a comma-separated agent option string. Offline settings flow from
 * CommandLineOptions into OfflineOptions, prompts fill in what is missing, and appendSettings
 * serializes the result.
 */
package com.zendeno.cli;

import com.ejt.framework.util.CommandLineParser;
import com.ejt.framework.util.PortFinder;
import com.exe4j.runtime.util.FileUtil;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.platform.Platform;
import com.zendeno.common.RecordingProbe;
import com.zendeno.agent.AgentOption;
import com.zendeno.agent.AgentOptions;
import com.zendeno.attach.AgentNotInitializedException;
import com.zendeno.attach.AgentNotLoadedException;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.AttachSession;
import com.zendeno.attach.AttachTarget;
import com.zendeno.attach.CommercialFeatureException;
import com.zendeno.attach.LocalVmTarget;
import com.zendeno.attach.RemoteVm;
import com.zendeno.attach.SessionScope;
import com.zendeno.attach.VmDiscovery;
import com.zendeno.attach.Win32Helper;
import com.zendeno.attach.jfr.AttachResult;
import com.zendeno.attach.jfr.RecordingConfig;
import com.zendeno.attach.files.DumpFileFinalizer;
import com.zendeno.attach.files.DumpFiles;
import com.zendeno.attach.files.FeatureFlags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLWriter;

/**
 * createParser returns the shared options object, so the parser the base class fills and the
 * fields that every branch of execute reads are the same instance.
 */
public class EnableApplication extends AbstractCommandApplication {
    /**
     * Attribute names used in the XML reports that printXml writes. They are public because they
     * form the format that any reader of this tool's standard output depends on.
     */
    public static final String JAVA_HOME_KEY = "myJavaHome";
    public static final String EXCEPTION_CLASS_KEY = "exceptionClass";
    public static final String EXCEPTION_MESSAGE_KEY = "exceptionMessage";
    public static final String EXCEPTION_ADDITIONAL_ERRORS_KEY = "exceptionAdditionalErrors";
    public static final String EXCEPTION_NATIVE_LIB_DIR_KEY = "exceptionNativeLibDirectory";
    public static final String DISABLE_FLAGS_KEY = "disableFlags";
    public static final String USER_NAME_KEY = "userName";
    public static final String PORT_KEY = "port";
    public static final String IPV6_KEY = "ipv6";
    public static final String FILE_NAME_KEY = "fileName";
    public static final String FILE_LENGTH_KEY = "fileLength";
    public static final String SUCCESS_KEY = "success";
    public static final String VM_FOUND_KEY = "vmFound";

    /**
     * Printed alone on standard output by startJfrRecording to signal that the tool is ready to
     * read custom JFR settings from standard input.
     */
    public static final String XML_PROLOG = "<?xml";

    private static final String ATTACH_TAG = "attach";

    /**
     * Values stored in callTreeMode and sent to the agent as callTreeMode=<value>. The one-letter
     * codes below are the shortcut keys that askCallTreeMode offers for the same three choices.
     */
    private static final String SAMPLING_MODE = "sampling";
    private static final String INSTRUMENTATION_MODE = "instrumentation";
    private static final String ASYNC_MODE = "async";
    private static final String SESSION_CODE_S = "s";
    private static final String SESSION_CODE_I = "i";
    private static final String SESSION_CODE_A = "a";

    /**
     * These keys are both the long command-line option names registered in parseArguments and the
     * setting keys written by OfflineOptions.appendSettings.
     */
    private static final String RECORDING_KEY = "recording";
    private static final String SNAPSHOT_KEY = "snapshot";
    private static final String DURATION_KEY = "duration";
    private static final String DELAY_KEY = "delay";
    private static final String PROFILE_KEY = "profile";
    private static final String IGNORE_KEY = "ignore";
    /**
     * isRecordingType accepts "alloc" as a spelling of allocation. askRecordingTypes only ever
     * produces "allocation".
     */
    private static final String CPU_TYPE = "cpu";
    private static final String ALLOCATION_TYPE = "allocation";
    private static final String ALLOC_TYPE = "alloc";

    /**
     * Maps every alias of every agent option except ALL_CUSTOM to its option. isRecordingType uses
     * it to validate --recording values.
     */
    private static final Map<String, AgentOption> agentOptionsByName = buildAgentOptionMap();

    /**
     * Layout of the wrapped list of recording values that formatWrapped builds for the usage text.
     */
    private static final String USAGE_INDENT = "        ";
    private static final int MAX_LINE_WIDTH = 100;

    /**
     * Lines that frame the custom JFR settings on standard input. readJfrSettingsFromStdin ignores
     * everything outside them.
     */
    public static final String JFR_SETTINGS_START_MARKER = "---ZENDENO_JFR_SETTINGS_START---";
    public static final String JFR_SETTINGS_END_MARKER = "---ZENDENO_JFR_SETTINGS_END---";
    /**
     * Written as exceptionClass in place of the real class name when the failure is a
     * CommercialFeatureException.
     */
    public static final String COMMERCIAL_EXCEPTION_CLASS = "_commercial";

    private CommandLineOptions options = new CommandLineOptions();

    @Override
    protected void printUsage() {
        // The {0} placeholder in the template receives the comma-separated, wrapped list of
        // recording values built by getAgentOptionsText.
        console.println(AttachMessages.getTemplate("jpenable.usage", "Usage: jpenable [options]\n" +
                "\n" +
                "jpenable starts the profiling agent in a selected local JVM, so you can connect\n" +
                "to it from a different computer. If the ZendeNo GUI is running locally, you\n" +
                "can attach directly from the ZendeNo GUI instead of running this executable.\n" +
                "\n" +
                "* if no argument is given, jpenable attempts to discover local JVMs that\n" +
                "  are not being profiled yet and asks for all the required input on the command\n" +
                "  line.\n" +
                "* with the following arguments, you can partially or completely supply the\n" +
                "  entire user input on the command line:\n" +
                "\n" +
                "  -d  --pid=<PID>     The PID of the JVM that should be profiled\n" +
                "  -n  --noinput       Do not ask for user input under any circumstances\n" +
                "  -h  --help          Show this help\n" +
                "      --options=<OPT> Debugging options passed to the agent\n" +
                "\n" +
                "  GUI mode: (default)\n" +
                "  -g  --gui           The ZendeNo GUI will be used to attach to the JVM\n" +
                "  -p  --port=<nnnnn>  The port on which the profiling agent should listen for\n" +
                "                      a connection from the ZendeNo GUI\n" +
                "  -a  --address=<IP>  The address the profiling agent should listen on. Without\n" +
                "                      this parameter, attaching is only possible from localhost.\n" +
                "                      Use 0.0.0.0 to listen on all addresses\n" +
                "\n" +
                "  Offline mode:\n" +
                "  -o  --offline       The JVM will be profiled in offline mode\n" +
                "  -c  --config=<PATH> Path to the config file with the profiling settings\n" +
                "  -i  --id=<ID>       ID of the session in the config file. Not required, if\n" +
                "                      the config file holds only a single session.\n" +
                "\n" +
                "  Config-less offline session settings:\n" +
                "    --call-tree-mode=<sampling|instr|async>\n" +
                "        Call tree collection mode\n" +
                "    --profile=<LIST>\n" +
                "        Profiled packages or classes, separated with '':''\n" +
                "    --compact=<LIST>\n" +
                "        Compact packages or classes, separated with '':''\n" +
                "    --ignore=<LIST>\n" +
                "        Ignored packages or classes, separated with '':''\n" +
                "    --line-numbers=<true|false>\n" +
                "        Record line numbers\n" +
                "\n" +
                "  Config-less offline automated recording:\n" +
                "    --snapshot=<PATH>\n" +
                "        Save an automated recording snapshot to this path\n" +
                "    --recording=<LIST>\n" +
                "        Data types to record, separated with '':''. Threads and telemetry are\n" +
                "        always recorded. Defaults to cpu. Values:\n" +
                "{0,comment:recording values}\n" +
                "    --duration=<TIME>\n" +
                "        Recording duration, for example 30s, 10m or 1h. Without this option,\n" +
                "        recording continues until the JVM terminates.\n" +
                "    --delay=<TIME>\n" +
                "        Delay before recording starts, for example 10s or 1m.\n" +
                "\n" +
                "Note that the JVM has to be running as the same user as jpenable, otherwise\n" +
                "ZendeNo cannot connect to it.")
                .format(getAgentOptionsText()));

        // Also printed during help generation, so generated help contains the Windows note on
        // every platform.
        if (Platform.isWindows() || isHelpGeneration()) {
            console.print(AttachMessages.getText("jpenable.windows.usage", "An exception is Windows services running under the local system account if you\n" +
                    "list them interactively with jpenable."));
        }
        console.println();
        // Exits with 1 when usage was shown because of a usage error, and with 0 when it was asked
        // for explicitly.
        exit(usageError ? 1 : 0);
    }

    @Override
    protected String getProgramName() {
        return "jpenable";
    }

    @Override
    protected CommandLineApp.ConsoleArgs createParser() {
        return options;
    }

    @Override
    protected void execute() throws UserCanceledException {
        // Attach support is set up before any JVM lookup in the branches below.
        initAttach();
        debugLog("Debugging attach (v2)");

        int exitCode = 0;
        AttachSession session = null;
        try {
            // Only the first matching option in this chain is acted on. For example, --attach-list
            // together with --attach-ui only lists. parseArguments also forces noInput for all of
            // these options except --jfr-info... correction: for all of them, so none of them ever
            // prompts.
            if (options.attachList) {
                listJvms();
            } else
            if (options.attachUi != null) {
                attachWithPort();
            } else
            if (options.attachHprofUi != null) {
                dumpHeap();
            } else
            if (options.jfrStart != null) {
                startJfrRecording();
            } else
            if (options.jfrDump != null) {
                dumpJfrRecording();
            } else
            if (options.jfrStop != null) {
                stopJfrRecording();
            } else
            if (options.jfrInfo != null) {
                reportJfrInfo();
            } else
            if (options.jfrUnlock != null) {
                unlockJfr();
            } else {
                // Default interactive path. options.pid is null when --pid was not given.
                session = findJvm(JvmFilter.UNPROFILED, options.pid);
                if (session != null) {
                    if (debugAttach) {
                        debugLog("Attaching to JVM:");
                        new XMLWriter(System.err).write(session.toXml(), true);
                        System.err.flush();
                    }
                    // When the target uses class sharing, the warnings are always printed. The
                    // user may cancel, and exitSuccess then ends the program successfully. With
                    // --noinput the attach goes ahead without asking.
                    if (session.hasClassSharing()) {
                        console.println(AttachMessages.getMessage("class.sharing.warning.console"));
                        console.println(AttachMessages.getMessage("class.sharing.crash.warning.console"));
                        console.println(AttachMessages.getMessage("class.sharing.resolution.hint.console"));
                        if (!options.noInput && !console.askProceedCancel(AttachMessages.getMessage("proceed.attach.anyway.console"), false)) {
                            exitSuccess();
                        }
                    }
                    ProfilingMode mode = askProfilingMode();
                    // askProfilingMode only returns GUI or OFFLINE, so the default case is never
                    // taken.
                    switch (mode) {
                    case GUI:
                        attachGui(session);
                        break;
                    case OFFLINE:
                        attachOffline(session);
                        break;
                    default:
                        break;
                    }
                }
            }
        } catch (AgentNotInitializedException ex) {
            // Each agent failure prints its message, then the other-user hint and the VM options
            // to remove, and sets exit code 1. The machine-readable branches catch their own
            // failures in reportError, so these handlers see failures from the interactive path.
            showFailure(AttachMessages.getMessage("agent.not.initialized", new Object[]{ex.getMessage()}));
            printRemovedVmOptions(session);
            exitCode = 1;
        } catch (AgentNotLoadedException ex) {
            showFailure(AttachMessages.getMessage("agent.not.loaded") + " " + ex.getMessage());
            printRemovedVmOptions(session);
            exitCode = 1;
        } catch (AgentNotSupportedException ex) {
            showFailure(AttachMessages.getMessage("agent.not.supported", new Object[]{ex.getMessage()}));
            printRemovedVmOptions(session);
            exitCode = 1;
        } catch (UserCanceledException ex) {
            // ignore
        } catch (Throwable t) {
            // Any other failure is passed to handleError. A user cancellation is swallowed and
            // leaves the exit code at 0.
            handleError(t);
        }
        exit(exitCode);
    }

    private void unlockJfr() {
        // The PID comes from --jfr-unlock. When no JVM has that PID, success stays false and
        // vmFound is reported as false.
        int pid = options.jfrUnlock;
        AttachSession session = null;
        try {
            boolean success = false;
            session = findSessionByPid(pid);
            if (session != null)
                success = session.unlockJfr();

            reportAttributes(session, SUCCESS_KEY, String.valueOf(success));
        } catch (Throwable e) {
            // session is passed on so that reportError can include its disable flags when the
            // unlock call itself failed.
            reportError(e, session, pid);
        }
    }
    
    /**
     * Builds the element by hand rather than through reportAttributes, because the JFR info is
     * added as a child element and not as attributes.
     */
    private void reportJfrInfo() {
        int pid = options.jfrInfo;
        try {
            AttachSession session = findSessionByPid(pid);
            AttachResult jfrInfo = null;
            if (session != null) {
                jfrInfo = session.getJfrInfo();
            }

            XMLElement result = new XMLElement(ATTACH_TAG);
            result.setAttribute(VM_FOUND_KEY, String.valueOf(session != null));
            if (jfrInfo != null)
                result.addChild(jfrInfo.createXml());

            printXml(result);
            // Exits explicitly because this branch does not go through reportAttributes, which
            // would otherwise exit.
            exit(0);
        } catch (Throwable e) {
            reportError(e, null, pid);
        }
    }

    /**
     * fileName stays an empty string in this branch. It is reported only to keep the same
     * attribute set as the other JFR branches.
     */
    private void startJfrRecording() {
        int pid = options.jfrStart;
        try {
            String fileName = "";
            AttachSession session = findSessionByPid(pid);
            if (session != null) {
                String userSettings = null;
                if (options.jfrCustomSettings) {
                    // Announces on standard output that the tool is waiting. The caller then sends
                    // the settings between the marker lines, and this process blocks in the read
                    // until they arrive.
                    System.out.println(XML_PROLOG);
                    System.out.flush();
                    userSettings = readJfrSettingsFromStdin();
                }
                // userSettings is null unless --jfr-custom-settings was given. Base settings and
                // max size come straight from the command line, and jfrMaxSize is whatever asLong
                // gives for an absent option.
                session.startJfrRecording(options.jfrDumpOnExit, new RecordingConfig(
                        userSettings, options.jfrBaseSettings, options.jfrMaxSize));
            }

            reportAttributes(session, FILE_NAME_KEY, fileName);
        } catch (Throwable t) {
            reportError(t, null, pid);
        }
    }

    private void stopJfrRecording() {
        int pid = options.jfrStop;
        try {
            File file = null;

            // Uses findAttachableByPid rather than findSessionByPid, so a target that is not an
            // AttachSession can also be stopped.
            AttachTarget vm = findAttachableByPid(pid);
            if (vm != null) {
                // The first argument is true for any target other than a LocalVmTarget.
                // dumpJfrRecording always passes true.
                file = DumpFiles.createJfrFile(!(vm instanceof LocalVmTarget), vm.getPid(), vm.getTempDir(), options.attachFile);
                vm.stopJfrRecording(file.getAbsolutePath());
            }
            reportJfrFile(vm, file);
        } catch (Throwable t) {
            reportError(t, null, pid);
        }
    }

    private void dumpJfrRecording() {
        int pid = options.jfrDump;
        try {
            File file = null;

            // options.jfrRecording, which may be null, is passed through as the recording to dump.
            AttachSession session = findSessionByPid(pid);
            if (session != null) {
                file = DumpFiles.createJfrFile(true, session.getPid(), session.getTempDir(), options.attachFile);
                session.dumpJfrRecording(file.getAbsolutePath(), options.jfrRecording);
            }
            reportJfrFile(session, file);
        } catch (Throwable t) {
            reportError(t, null, pid);
        }
    }

    /**
     * Validates the produced JFR file, moves it to --attach-file if one was given, and reports its
     * final path and length. When vm is null, file is null and the report carries an empty path,
     * length -1 and vmFound=false.
     */
    private void reportJfrFile(AttachTarget vm, File file) throws IOException {
        long len = -1;
        String filePath = "";
        if (file != null) {
            filePath = file.getAbsolutePath();
            // A missing or zero-length file becomes an IOException. The caller's reportError turns
            // it into an XML error report.
            if (!file.isFile()) {
                throw new IOException("jfr dump file " + file + " not found");
            }
            len = file.length();
            if (len == 0) {
                throw new IOException("jfr dump file " + file + " empty");
            }

            if (options.attachFile != null) {
                File customFile = new File(options.attachFile);
                // Canonical paths are compared so that a --attach-file naming the same file as the
                // generated one is left in place.
                if (!customFile.getCanonicalFile().equals(file.getCanonicalFile())) {
                    // The target is deleted first so that renameTo can succeed where it refuses to
                    // overwrite an existing file. If the rename still fails, the file is copied
                    // and the source removed, or scheduled for removal at exit if the delete
                    // fails.
                    customFile.delete();
                    if (!file.renameTo(customFile)) {
                        FileUtil.copyFile(file, customFile);
                        if (!file.delete() && file.isFile())
                            file.deleteOnExit();
                    }
                    file = customFile;
                    filePath = file.getAbsolutePath();
                }
            }

            // 0600 is octal: read and write for the owner only. The group argument is -1 when
            // --attach-group was not given.
            if (options.attachUser != null && FeatureFlags.ownershipSupported) {
                DumpFileFinalizer.setPermissionsAndOwner(file, 0600, options.attachUser, options.attachGroup != null ? options.attachGroup : -1);
            }
        }

        reportAttributes(vm, FILE_NAME_KEY, filePath, FILE_LENGTH_KEY, String.valueOf(len));
    }

    /**
     * Skips lines until the start marker, then collects lines until the end marker or the end of
     * input. Lines are joined without separators, so "<a>" and "</a>" become "<a></a>". If the
     * input ends before the start marker, the result is an empty string.
     */
    private static String readJfrSettingsFromStdin() throws IOException {
        BufferedReader rdr = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));

        String startMarker = JFR_SETTINGS_START_MARKER;
        String endMarker = JFR_SETTINGS_END_MARKER;
        String line;

        while ((line = rdr.readLine()) != null) {
            if (line.equals(startMarker)) {
                break;
            }
        }

        StringBuilder buf = new StringBuilder();
        while ((line = rdr.readLine()) != null) {
            if (line.equals(endMarker))
                break;

            buf.append(line);
        }
        return buf.toString();
    }

    /**
     * The other-user hint is shown even when session is null. The flag list is only printed when
     * the session reports at least one flag, one flag per line.
     */
    private void printRemovedVmOptions(AttachSession session) {
        hintOtherUser(session);
        if (session != null) {
            Collection<String> flags = session.getDisableFlags();
            if (!flags.isEmpty()) {
                console.println(AttachMessages.getMessage("remove.vm.options.console"));
                for (String flag : flags) {
                    console.println(flag);
                }
            }
        }
    }

    /**
     * Produces a heap dump for --attach-hprof-ui and reports its path and length. With no matching
     * JVM, it reports an empty path, length -1 and vmFound=false.
     */
    private void dumpHeap() {
        int pid = options.attachHprofUi;
        try {
            String filePath = "";
            long len = -1;
            AttachSession session = findSessionByPid(pid);
            if (session != null) {
                File file;
                String heapDumpFile = options.attachFile;
                // With --attach-file the dump is written directly to that path, relative paths
                // being resolved against the working directory.
                if (heapDumpFile != null) {
                    file = new File(heapDumpFile);
                    session.dumpHeap(file.getAbsolutePath(), options.attachHprofAll);
                } else {
                    // createDumpFile only reserves a unique name. The dump goes to a sibling whose
                    // name is that file's name plus the session's heap dump extension, and the
                    // reserved placeholder is removed in the finally block even when dumping
                    // fails.
                    file = DumpFiles.createDumpFile(session.getPid(), session.getTempDir(), null);
                    File hprofFile = new File(file.getParentFile(), file.getName() + session.getHeapDumpExtension());
                    try {
                        session.dumpHeap(hprofFile.getAbsolutePath(), options.attachHprofAll);
                    } finally {
                        if (!file.delete() && file.isFile()) {
                            file.deleteOnExit();
                        }
                    }
                    file = hprofFile;
                }
                if (!file.isFile()) {
                    throw new IOException("heap dump file does not exist");
                }
                // An empty dump is deleted before the error is raised, so no zero-length file is
                // left behind.
                if (file.length() == 0) {
                    file.delete();
                    throw new IOException("heap dump file is empty");
                }
                filePath = file.getAbsolutePath();
                len = file.length();

                if (options.attachUser != null && FeatureFlags.ownershipSupported) {
                    DumpFileFinalizer.setPermissionsAndOwner(file, 0600, options.attachUser, options.attachGroup != null ? options.attachGroup : -1);
                }
            }

            reportAttributes(session, FILE_NAME_KEY, filePath, FILE_LENGTH_KEY, String.valueOf(len));
        } catch (Throwable t) {
            reportError(t, null, pid);
        }
    }

    /**
     * Loads the agent on a free port for --attach-ui and reports the port and whether IPv6 is
     * used. Without a matching JVM, port 0 and ipv6=false are reported.
     */
    private void attachWithPort() {
        int pid = options.attachUi;
        AttachSession session = null;
        try {
            boolean ipv6 = false;
            int port = 0;
            session = findSessionByPid(pid);
            if (session != null) {
                port = PortFinder.findFreePort();
                String agentOptions = options.agentOptions;
                // When IPv6 is preferred, forceIPv6 is appended unless it is already present. For
                // example, "" becomes "forceIPv6" and "foo" becomes "foo,forceIPv6". ipv6 is also
                // reported as true when the user passed forceIPv6 themselves.
                if (PlatformArchitecture.isIPv6Preferred()) {
                    if (!agentOptions.contains("forceIPv6")) {
                        if (!agentOptions.isEmpty()) {
                            agentOptions += ",";
                        }
                        agentOptions += "forceIPv6";
                    }
                    ipv6 = true;
                } else if (agentOptions.contains("forceIPv6")) {
                    ipv6 = true;
                }
                session.loadAgent(port, appendDebugOptions(agentOptions));
            }

            reportAttributes(session, PORT_KEY, String.valueOf(port), IPV6_KEY, String.valueOf(ipv6));
        } catch (Throwable t) {
            reportError(t, session, pid);
        }
    }

    /**
     * keysAndValues alternates attribute name and value, so ("port","8849","ipv6","false") sets
     * two attributes. An odd count is rejected. The method prints the element and exits with 0, so
     * it never returns normally.
     */
    private void reportAttributes(AttachTarget vm, String... keysAndValues) throws IOException {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException(Arrays.toString(keysAndValues));
        }

        XMLElement result = new XMLElement(ATTACH_TAG);
        result.setAttribute(VM_FOUND_KEY, String.valueOf(vm != null));
        int numAttributes = keysAndValues.length / 2;
        for (int i = 0; i < numAttributes; ++i) {
            result.setAttribute(keysAndValues[2 * i], keysAndValues[2 * i + 1]);
        }
        printXml(result);
        exit(0);
    }

    static String normalizeValue(String value) {
        return trimOrNull(value);
    }

    /**
     * Writes its own XML declaration before the element. It flushes so the output is complete
     * before the caller exits.
     */
    public static void printXml(XMLElement element) throws IOException {
        System.out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        XMLWriter writer = new XMLWriter(System.out);
        writer.write(element, true);
        System.out.flush();
    }

    /**
     * Searches JVMs from all sessions and resolves the first one with the PID. It returns null
     * when none matches, which callers report as vmFound=false.
     */
    private AttachSession findSessionByPid(int pid) throws AgentNotInitializedException, IOException, AgentNotLoadedException, AgentNotSupportedException {
        for (AttachSession session : listJvms(SessionScope.SessionScopeType.ALL_SESSIONS)) {
            if (session.getPid() == pid) {
                return session.resolve();
            }
        }
        return null;
    }

    /**
     * Like findSessionByPid, but the list may contain targets that are not sessions. Only
     * AttachSession items are resolved, and other targets are returned as they are.
     */
    private AttachTarget findAttachableByPid(int pid) throws AgentNotInitializedException, IOException, AgentNotLoadedException, AgentNotSupportedException {
        for (AttachTarget item : listSessionJvms(SessionScope.SessionScopeType.ALL_SESSIONS)) {
            if (item.getPid() == pid) {
                if (item instanceof AttachSession)
                    return ((AttachSession)item).resolve();
                else
                    return item;
            }
        }
        return null;
    }

    /**
     * Reports a failure in-band as XML and exits with 0, so the reader parses the error from
     * standard output instead of relying on the exit code. Exit code 1 is used only when printing
     * the report fails with an IOException.
     */
    private void reportError(Throwable ex, AttachSession session, int pid) {
        try {
            XMLElement result = new XMLElement(ATTACH_TAG);
            String className = ex.getClass().getName();
            if (ex instanceof CommercialFeatureException) {
                className = COMMERCIAL_EXCEPTION_CLASS;
            }
            result.setAttribute(EXCEPTION_CLASS_KEY, className);
            String message = ex.getMessage();
            // A null message is replaced by a placeholder so that the attribute is always present.
            result.setAttribute(EXCEPTION_MESSAGE_KEY, message != null ? message : "<empty message>");
            if (ex instanceof AgentNotLoadedException) {
                AgentNotLoadedException anle = (AgentNotLoadedException) ex;
                if (anle.getNativeLibDirectory() != null) {
                    result.setAttribute(EXCEPTION_NATIVE_LIB_DIR_KEY, anle.getNativeLibDirectory().getAbsolutePath());
                }
                // Each additional error is followed by a newline, including the last one.
                if (!anle.getAdditionalErrors().isEmpty()) {
                    StringBuilder buf = new StringBuilder();
                    for (String error : anle.getAdditionalErrors()) {
                        buf.append(error).append("\n");
                    }
                    result.setAttribute(EXCEPTION_ADDITIONAL_ERRORS_KEY, buf.toString());
                }
            }
            // The disable flags are joined with single spaces, for example "-Xshare:auto
            // -Xverify:none". A failure while reading them is ignored so that the main error
            // report still gets printed.
            if (session != null) {
                try {
                    final Collection<String> flags = session.getDisableFlags();
                    if (!flags.isEmpty()) {
                        StringBuilder buf = new StringBuilder();
                        for (String flag : flags) {
                            if (buf.length() > 0) {
                                buf.append(" ");
                            }
                            buf.append(flag);
                        }
                        result.setAttribute(DISABLE_FLAGS_KEY, buf.toString());
                    }
                } catch (Throwable ignored) {
                    // ignore
                }
            }

            // The owner of the target process is added only when a non-empty name is found.
            String userName = findOwnerUser(pid);
            if (userName != null && !userName.isEmpty()) {
                result.setAttribute(USER_NAME_KEY, userName);
            }

            printXml(result);
            exit(0);
        } catch (IOException ignored) {
            // ignore
        }
        exit(1);
    }

    /**
     * Prints every attachable JVM as XML for --attach-list, together with the java.home of this
     * tool and perf data information.
     */
    private void listJvms() {
        // Local targets are limited to the current session. Remote discovery below may add VMs
        // from elsewhere.
        List<AttachTarget> jvms = listSessionJvms(SessionScope.SessionScopeType.CURRENT_SESSION_ONLY);
        try {
            XMLElement result = new XMLElement("jvms");
            result.setAttribute(JAVA_HOME_KEY, System.getProperty("java.home"));
            new PerfDataInfo().refresh().saveTo(result);

            Set<Integer> pids = new HashSet<Integer>();
            for (AttachTarget jvm : jvms) {
                pids.add(jvm.getPid());
                result.addChild(jvm.toXml());
            }

            try {
                for (RemoteVm remote : VmDiscovery.findVms(null, false)) {
                    // Set.add returns false for a PID that is already listed, so a VM found both
                    // locally and by discovery appears only once, in its local form.
                    if (pids.add(remote.getProcessId())) {
                        result.addChild(remote.toXmlElement());
                    }
                }
            } catch (Throwable ignored) {
                // ignore
            }
            printXml(result);
        } catch (IOException ex) {
            handleError(ex);
        }
    }

    private ProfilingMode askProfilingMode() throws UserCanceledException {
        // Any of --gui, --offline or --noinput skips the prompt, and --offline wins. With
        // --noinput and neither mode flag, GUI is returned. parseArguments rejects that
        // combination unless a machine-readable option forced noInput.
        if (options.gui || options.offline || options.noInput) {
            if (options.offline) {
                return ProfilingMode.OFFLINE;
            } else {
                return ProfilingMode.GUI;
            }
        }
        int result = console.askOption(AttachMessages.getMessage("select.profiling.mode.console"), new String[]{
                AttachMessages.getMessage("profiling.mode.gui.console"), AttachMessages.getMessage("profiling.mode.offline.console")
        }, null, 0, false, true);
        // Option index 0 is GUI. Any other answer selects offline.
        return result == 0 ? ProfilingMode.GUI : ProfilingMode.OFFLINE;
    }

    private void attachGui(AttachSession session) throws UserCanceledException, IOException, AgentNotInitializedException, AgentNotLoadedException, AgentNotSupportedException {
        int port = askPort();

        console.setStatusMessage(AttachMessages.getMessage("loading.profiling.agent.console"));
        try {
            // The agent gets the user's --options plus address=<IP>, then debugAttach when
            // debugging. The finally block clears the progress indicator even if loading fails.
            session.loadAgent(port, appendDebugOptions(buildGuiOptions()));
        } finally {
            console.setIndeterminateProgress(false);
        }
        console.println(AttachMessages.getMessage("use.gui.to.connect.on.port.0", new Object[]{String.valueOf(port)}));
    }

    private String appendDebugOptions(String agentOptions) {
        if (debugAttach) {
            if (!agentOptions.isEmpty()) {
                agentOptions += ",";
            }
            agentOptions += "debugAttach";
            debugLog("Options: " + agentOptions);
        }
        return agentOptions;
    }

    private String buildGuiOptions() {
        String gui = options.agentOptions.trim();
        String address = options.address.trim();
        if (!address.isEmpty()) {
            if (!gui.isEmpty()) {
                gui += ",";
            }
            gui += "address=" + address;
        }
        return gui;
    }

    /**
     * A --port value is used without a range check. Otherwise the user is asked repeatedly, with a
     * free port as the default, until the answer is between 1 and 65535.
     */
    private int askPort() throws UserCanceledException {
        if (options.port != null) {
            return options.port;
        }
        String defaultValue = String.valueOf(PortFinder.findFreePort());
        int port = 0;
        do {
            try {
                port = Integer.parseInt(console.askString(AttachMessages.getMessage("enter.profiling.port.2.console"), defaultValue));
            } catch (NumberFormatException ex) {
                // ignore
            }
            // A non-numeric answer leaves port at 0, because every failed round resets it to 0. It
            // therefore fails this check too and repeats the prompt.
            if (port < 1 || port > 65535) {
                showError(AttachMessages.getMessage("invalid.input.for.port.console"));
                port = 0;
            }
        } while (port == 0);
        return port;
    }

    /**
     * Builds the offline settings string, which always starts with "offline". The config-file
     * route adds ",id=<id>,config=<path>". The inline route adds keys such as
     * ",callTreeMode=sampling,lineNumbers=true,profile=com.a:com.b". The user's --options come
     * last.
     */
    private void attachOffline(AttachSession session) throws UserCanceledException, AgentNotInitializedException, IOException, AgentNotLoadedException, AgentNotSupportedException {
        StringBuilder settings = new StringBuilder();
        settings.append("offline");
        boolean hasAutomatedRecording = false;
        if (askUseConfigFile()) {
            ConfigSessionChoice configSessionChoice = askConfigSession();
            settings.append(",id=").append(configSessionChoice.sessionId).append(",config=");
            if (Platform.isWindows()) {
                try {
                    // On Windows the config path is converted to its short form. If the conversion
                    // fails, the full path is used.
                    settings.append(Win32Helper.getShortPathName(configSessionChoice.configPath));
                } catch (Throwable t) {
                    settings.append(configSessionChoice.configPath);
                }
            } else {
                settings.append(configSessionChoice.configPath);
            }
        } else {
            OfflineOptions offlineOptions = askOfflineOptions();
            offlineOptions.appendSettings(settings);
            hasAutomatedRecording = offlineOptions.hasRecording();
        }

        if (!options.agentOptions.isEmpty()) {
            settings.append(",");
            settings.append(options.agentOptions);
        }

        console.setStatusMessage(AttachMessages.getMessage("loading.profiling.agent.console"));
        try {
            // Offline mode passes port 0 to loadAgent, since no GUI connects to a port.
            session.loadAgent(0, appendDebugOptions(settings.toString()));
        } finally {
            console.setIndeterminateProgress(false);
        }
        // Only the inline route can configure automated recording. After the config-file route the
        // message always points to starting the recording separately.
        if (hasAutomatedRecording) {
            console.println(AttachMessages.getMessage("automated.recording.configured.console"));
        } else {
            console.println(AttachMessages.getMessage("use.jpcontroller.to.start.recording.console"));
        }
    }

    /**
     * --config or --id selects the config file route without asking. --noinput or any inline
     * offline option selects the inline route. Otherwise the user is asked, with no as the
     * default.
     */
    private boolean askUseConfigFile() throws UserCanceledException {
        if (options.configFile != null || options.sessionId != null) {
            return true;
        }
        if (options.noInput || options.hasOfflineOptions()) {
            return false;
        }
        return console.askYesNo(AttachMessages.getMessage("use.config.file.for.offline.console"), false);
    }

    private OfflineOptions askOfflineOptions() throws UserCanceledException {
        // Starts from the command-line values. With --noinput they are used exactly as given, and
        // no recording questions are asked.
        OfflineOptions offlineOptions = options.toOfflineOptions();
        if (options.noInput) {
            return offlineOptions;
        }

        console.println(AttachMessages.getMessage("offline.session.options.console"));
        // Only settings not given on the command line are asked for.
        if (offlineOptions.callTreeMode == null) {
            offlineOptions.callTreeMode = askCallTreeMode();
        }
        if (offlineOptions.lineNumbers == null) {
            offlineOptions.lineNumbers = console.askYesNo(AttachMessages.getMessage("record.line.numbers.console"), false);
        }
        // Filters are asked for only when no filter option was given. Compact and ignore lists are
        // only asked for after a non-empty profile list, and each enabled flag is set only for a
        // non-empty list.
        if (!offlineOptions.hasFilters()) {
            offlineOptions.profilePackages = askFilterList(AttachMessages.getMessage("enter.profile.packages.console"));
            if (!offlineOptions.profilePackages.isEmpty()) {
                offlineOptions.profileEnabled = true;
                offlineOptions.compactPackages = askFilterList(AttachMessages.getMessage("enter.compact.packages.console"));
                offlineOptions.compactEnabled = !offlineOptions.compactPackages.isEmpty();
                offlineOptions.ignorePackages = askFilterList(AttachMessages.getMessage("enter.ignore.packages.console"));
                offlineOptions.ignoreEnabled = !offlineOptions.ignorePackages.isEmpty();
            }
        }

        askAutomatedRecording(offlineOptions);
        return offlineOptions;
    }

    private void askAutomatedRecording(OfflineOptions offlineOptions) throws UserCanceledException {
        // Any inline recording option, including --snapshot alone, skips the yes/no question and
        // goes straight to the recording details.
        boolean recordingRequested = offlineOptions.hasRecording();
        if (!recordingRequested) {
            recordingRequested = console.askYesNo(AttachMessages.getMessage("record.automatically.console"), false);
        }
        if (!recordingRequested) {
            return;
        }

        console.println(AttachMessages.getMessage("automated.recording.options.console"));
        // A snapshot path is mandatory, so the prompt repeats until it is non-blank.
        while (offlineOptions.snapshotPath == null || offlineOptions.snapshotPath.isEmpty()) {
            offlineOptions.snapshotPath = console.askFile(AttachMessages.getMessage("enter.snapshot.file.console"), "").trim();
            if (offlineOptions.snapshotPath.isEmpty()) {
                showError(AttachMessages.getMessage("snapshot.file.required.console"));
            }
        }
        if (offlineOptions.recordingTypes.isEmpty()) {
            offlineOptions.recordingTypes = askRecordingTypes();
        }
        // An empty answer to the duration or delay prompt is stored as "". appendOption drops
        // empty values, so no key is sent to the agent.
        if (offlineOptions.duration == null) {
            offlineOptions.duration = askTimeValue(AttachMessages.getMessage("enter.recording.duration.console"));
        }
        if (offlineOptions.delay == null) {
            offlineOptions.delay = askTimeValue(AttachMessages.getMessage("enter.recording.delay.console"));
        }
    }

    private String askCallTreeMode() throws UserCanceledException {
        List<String> labels = new ArrayList<String>(Arrays.asList(
                AttachMessages.getMessage("call.tree.sampling.console"), AttachMessages.getMessage("call.tree.instrumentation.console")));
        List<String> codes = new ArrayList<String>(Arrays.asList(SESSION_CODE_S, SESSION_CODE_I));
        // Async mode is offered only off Windows, so option index 2 exists only there.
        if (!Platform.isWindows()) {
            labels.add(AttachMessages.getMessage("call.tree.async.console"));
            codes.add(SESSION_CODE_A);
        }

        int option = console.askOption(AttachMessages.getMessage("call.tree.collection.type.console"),
                labels.toArray(new String[0]), codes.toArray(new String[0]), 0, false, true);
        // Indices follow the order of labels: 0 is sampling, 1 is instrumentation and 2 is async.
        // Anything else falls back to sampling.
        switch (option) {
        case 1:
            return INSTRUMENTATION_MODE;
        case 2:
            return ASYNC_MODE;
        default:
            return SAMPLING_MODE;
        }
    }

    /**
     * Rejects commas because the agent settings string is comma-separated. Items are separated
     * with ':' instead, so "com.a: com.b" becomes [com.a, com.b], and an empty answer gives an
     * empty list.
     */
    private List<String> askFilterList(String questionText) throws UserCanceledException {
        while (true) {
            String value = console.askString(questionText, "");
            if (!containsComma(value)) {
                return splitList(value);
            }
            showError(AttachMessages.getMessage("filter.list.no.commas.console"));
        }
    }

    /**
     * Repeats the CPU, allocation and probe questions until at least one type is chosen. CPU
     * defaults to yes and allocation to no.
     */
    private List<String> askRecordingTypes() throws UserCanceledException {
        while (true) {
            List<String> types = new ArrayList<String>();
            if (console.askYesNo(AttachMessages.getMessage("record.cpu.data.console"), true)) {
                types.add(CPU_TYPE);
            }
            if (console.askYesNo(AttachMessages.getMessage("record.allocation.data.console"), false)) {
                types.add(ALLOCATION_TYPE);
            }
            types.addAll(askRecordingProbes());
            if (!types.isEmpty()) {
                return types;
            }
            showError(AttachMessages.getMessage("select.at.least.one.recording.type.console"));
        }
    }

    private List<String> askRecordingProbes() throws UserCanceledException {
        // labels[i] describes probes[i], so the selected indices map straight back to probes. A
        // null selection yields an empty list.
        RecordingProbe[] probes = getSelectableProbes();
        String[] labels = new String[probes.length];
        for (int i = 0; i < probes.length; ++i) {
            labels[i] = probes[i].getDisplayName();
        }

        int[] indices = console.askMultipleSelection(AttachMessages.getMessage("select.recording.probes.console") + "\n",
                labels, null, new int[0], true);
        List<String> result = new ArrayList<String>();
        if (indices != null) {
            for (int index : indices) {
                result.add(AgentOptions.getName(probes[index].getAgentOption()));
            }
        }
        return result;
    }

    /**
     * ALL_CUSTOM is left out, matching the list shown in the usage text and accepted by
     * isRecordingType.
     */
    private static RecordingProbe[] getSelectableProbes() {
        List<RecordingProbe> probes = new ArrayList<RecordingProbe>();
        for (RecordingProbe probe : RecordingProbe.values()) {
            if (probe.getAgentOption() != AgentOption.ALL_CUSTOM) {
                probes.add(probe);
            }
        }
        return probes.toArray(new RecordingProbe[0]);
    }

    /**
     * Accepts an empty answer, meaning no limit, or a value that isDuration accepts, such as 30s
     * or 10m. Anything else repeats the question.
     */
    private String askTimeValue(String questionText) throws UserCanceledException {
        while (true) {
            String value = console.askString(questionText, "").trim();
            if (value.isEmpty() || isDuration(value)) {
                return value;
            }
            showError(AttachMessages.getMessage("invalid.recording.time.console"));
        }
    }

    /**
     * Loops until a usable config file and session ID are found. With --noinput, a single pass is
     * made and failure ends the program.
     */
    private ConfigSessionChoice askConfigSession() throws UserCanceledException {
        String configFilePath = null;
        String sessionId = null;
        do {
            // askConfigPath returns --config on the first pass only, so a path that proves invalid
            // leads to a prompt on the next round.
            configFilePath = askConfigPath();
            File file = new File(configFilePath);
            if (!file.exists()) {
                showError(AttachMessages.getMessage("specified.file.does.not.exist.console"));
                configFilePath = null;
            } else {
                List<Session> sessions;
                try {
                    sessions = parseSessions(file);
                } catch (Exception ex) {
                    showError(AttachMessages.getMessage("file.not.a.config.file.console"));
                    configFilePath = null;
                    continue;
                }
                // A matching --id ends the search. An unknown --id is reported and then handled as
                // if no ID had been given.
                if (options.sessionId != null) {
                    if (findSessionById(sessions, options.sessionId) != null) {
                        sessionId = options.sessionId;
                        break;
                    }
                    showError(AttachMessages.getMessage("session.with.id.0.does.not.exist.console", new Object[]{options.sessionId}));
                }
                int numSessions = sessions.size();
                if (numSessions == 0) {
                    showError(AttachMessages.getMessage("no.sessions.in.config.file.console"));
                    configFilePath = null;
                } else {
                    // A single session is used without asking. With several sessions and
                    // --noinput, the loop ends with sessionId still null, and the check after the
                    // loop ends the program.
                    if (numSessions == 1) {
                        console.println(AttachMessages.getMessage("using.single.session.console"));
                        sessionId = sessions.get(0).sessionId;
                        break;
                    }
                    if (options.noInput) {
                        showError(AttachMessages.getMessage("specify.id.argument.console"));
                        break;
                    }
                    List<String> names = new ArrayList<String>();
                    List<String> ids = new ArrayList<String>();
                    for (Session session : sessions) {
                        names.add(session.sessionName);
                        ids.add(session.sessionId);
                    }
                    // The default index is -1, so no session is preselected. The choice indexes
                    // ids, which is built in the same order as names.
                    int choice = console.askOption(AttachMessages.getMessage("choose.session.id.console"),
                            names.toArray(new String[0]), ids.toArray(new String[0]), -1, false, true);
                    sessionId = ids.get(choice);
                    break;
                }
            }
        } while (configFilePath == null && !options.noInput);
        if (configFilePath == null || sessionId == null) {
            if (options.noInput) {
                exitFailure();
            }
        }
        return new ConfigSessionChoice(configFilePath, sessionId);
    }

    private static Session findSessionById(List<Session> sessions, String sessionId) {
        for (Session session : sessions) {
            if (session.sessionId.equals(sessionId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Reads the root's first "sessions" child and keeps each "session" that has a non-empty id and
     * a name attribute, which may be empty. Parse errors propagate, and askConfigSession reports
     * them as "not a config file".
     */
    private List<Session> parseSessions(File file) throws Exception {
        ArrayList<Session> result = new ArrayList<Session>();
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
        IXMLElement rootElement;
        try (FileInputStream in = new FileInputStream(file)) {
            StdXMLReader stdXMLReader = new StdXMLReader(in);
            parser.setReader(stdXMLReader);
            rootElement = (IXMLElement) parser.parse();
        }
        IXMLElement sessionsElement = rootElement.getFirstChildNamed("sessions");
        if (sessionsElement != null) {
            for (Object element : sessionsElement.getChildrenNamed("session")) {
                IXMLElement sessionElement = (IXMLElement) element;
                String sessionId = sessionElement.getAttribute("id", null);
                String sessionName = sessionElement.getAttribute("name", null);
                if (sessionId != null && !sessionId.isEmpty() && sessionName != null) {
                    result.add(new Session(sessionId, sessionName));
                }
            }
        }
        return result;
    }

    private String askConfigPath() throws UserCanceledException {
        if (options.configFile != null) {
            // --config is used once; a path that turns out invalid is asked for instead.
            String configFile = options.configFile;
            options.configFile = null;
            return configFile;
        }
        // Without a --config path, an explanation is shown before the path prompt.
        console.more(AttachMessages.getMessage("session.export.explanation.console"));
        console.println();
        return console.askFile(AttachMessages.getMessage("enter.path.to.config.file.console"), "");
    }

    /**
     * Splits on ':', trims each item and drops empty ones. For example, " a::b " gives [a, b], and
     * null gives an empty list.
     */
    private static List<String> splitList(String value) {
        List<String> result = new ArrayList<String>();
        if (value == null) {
            return result;
        }
        for (String item : value.split(":")) {
            item = item.trim();
            if (!item.isEmpty()) {
                result.add(item);
            }
        }
        return result;
    }

    private static boolean containsComma(String value) {
        return value != null && value.indexOf(',') >= 0;
    }

    /**
     * Flattens repeated option values. For example, --profile=a:b --profile=c gives [a, b, c].
     */
    private static List<String> splitAllItems(List<String> values) {
        List<String> result = new ArrayList<String>();
        for (String value : values) {
            result.addAll(splitList(value));
        }
        return result;
    }

    /**
     * Joins with ':', the inverse of splitList. An empty list gives "".
     */
    private static String joinWithColon(List<String> values) {
        StringBuilder buf = new StringBuilder();
        for (String value : values) {
            if (buf.length() > 0) {
                buf.append(":");
            }
            buf.append(value);
        }
        return buf.toString();
    }

    /**
     * Returns the first value that is not a known recording type, or null when all are valid,
     * including for an empty list.
     */
    private static String findInvalidRecordingType(List<String> types) {
        for (String type : types) {
            if (!isRecordingType(type)) {
                return type;
            }
        }
        return null;
    }

    private static boolean isRecordingType(String type) {
        return CPU_TYPE.equals(type) || ALLOCATION_TYPE.equals(type) || ALLOC_TYPE.equals(type)
                || agentOptionsByName.containsKey(type);
    }

    private static String getAgentOptionsText() {
        return formatWrapped(getAgentOptionNames());
    }

    /**
     * Lists cpu and allocation, then the primary name of each agent option except ALL_CUSTOM.
     * Aliases are accepted by isRecordingType but not shown.
     */
    private static List<String> getAgentOptionNames() {
        List<String> names = new ArrayList<String>();
        names.add(CPU_TYPE);
        names.add(ALLOCATION_TYPE);
        for (AgentOption option : AgentOption.values()) {
            if (option != AgentOption.ALL_CUSTOM) {
                names.add(AgentOptions.getName(option));
            }
        }
        return names;
    }

    /**
     * Each line starts with the 8-space indent and names are joined with ", ". A name that would
     * push the line past 100 characters starts a new line, and the comma before it is dropped. The
     * last line ends with '.'.
     */
    private static String formatWrapped(List<String> names) {
        StringBuilder buf = new StringBuilder();
        StringBuilder line = new StringBuilder(USAGE_INDENT);
        for (String name : names) {
            // The first name on a line has no separator. Example: an 8-space indent plus "cpu" is
            // 11 characters, and adding ", allocation" brings it to 23.
            String next = line.length() == USAGE_INDENT.length() ? name : ", " + name;
            if (line.length() + next.length() > MAX_LINE_WIDTH) {
                buf.append(line).append('\n');
                line.setLength(0);
                line.append(USAGE_INDENT).append(name);
            } else {
                line.append(next);
            }
        }
        return buf.append(line).append('.').toString();
    }

    private static Map<String, AgentOption> buildAgentOptionMap() {
        // Keeps enum order. If two options shared an alias, the later option would replace the
        // earlier one.
        Map<String, AgentOption> result = new LinkedHashMap<String, AgentOption>();
        for (AgentOption option : AgentOption.values()) {
            if (option == AgentOption.ALL_CUSTOM) {
                continue;
            }
            for (String name : AgentOptions.getAliases(option)) {
                result.put(name, option);
            }
        }
        return result;
    }

    /**
     * Accepts digits optionally followed by one unit letter: s, m or h. "30s" and "45" pass, while
     * "m", "1.5h", "10d" and "-5s" fail. Only characters are checked, so very long digit strings
     * also pass.
     */
    private static boolean isDuration(String value) {
        int length = value.length();
        if (length == 0) {
            return false;
        }
        int endOfDigits = length;
        char lastChar = value.charAt(length - 1);
        if (lastChar < '0' || lastChar > '9') {
            if (lastChar != 's' && lastChar != 'm' && lastChar != 'h') {
                return false;
            }
            --endOfDigits;
        }
        // A bare unit such as "h" has no digits left and is rejected.
        if (endOfDigits == 0) {
            return false;
        }
        for (int i = 0; i < endOfDigits; ++i) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims a value and turns blank input into null. For example, "  " gives null and " 5m " gives
     * "5m".
     */
    private static String trimOrNull(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Appends ",key=value" only when the value is non-null and non-empty.
     */
    private static void appendOption(StringBuilder buf, String key, String value) {
        appendOption(buf, key, value, false);
    }

    /**
     * force writes the key even for an empty value. A filter that is enabled but has no items,
     * such as --profile=:, still sends "profile=".
     */
    private static void appendOption(StringBuilder buf, String key, String value, boolean force) {
        if (value != null && (force || !value.isEmpty())) {
            buf.append(",").append(key).append("=").append(value);
        }
    }

    /**
     * A null Boolean means not set and is skipped. Otherwise "true" or "false" is written.
     */
    private static void appendOption(StringBuilder buf, String key, Boolean value) {
        if (value != null) {
            appendOption(buf, key, value.toString());
        }
    }

    public static void main(String[] args) throws UserCanceledException {
        run(new EnableApplication(), args);
    }

    private enum ProfilingMode
    {
        GUI,
        OFFLINE;
    }

    /**
     * Holds the parsed command line. Integer and Boolean fields stay null when their option is
     * absent, which execute and the offline prompts treat as "not given".
     */
    private class CommandLineOptions extends CommandLineApp.ConsoleArgs {
        private Integer pid;
        private boolean gui;
        private Integer port;
        private boolean offline;
        private String configFile;
        private String sessionId;
        private boolean noInput;
        private String agentOptions = "";
        private String address = "";
        private String callTreeMode;
        private Boolean lineNumbers;
        /**
         * The has* flags record that the option appeared even when its values split to nothing.
         * For example, --profile=: gives hasProfile=true with an empty list.
         */
        private boolean hasProfile;
        private List<String> profilePackages = new ArrayList<String>();
        private boolean hasCompact;
        private List<String> compactPackages = new ArrayList<String>();
        private boolean hasIgnore;
        private List<String> ignorePackages = new ArrayList<String>();
        private String snapshotPath;
        private List<String> recordingTypes = new ArrayList<String>();
        private String duration;
        private String delay;
        private boolean attachList;
        private Integer attachUi, attachHprofUi;
        private boolean attachHprofAll;
        private String attachFile;
        private Integer attachUser, attachGroup;
        private Integer jfrStart;
        private boolean jfrDumpOnExit;
        private long jfrMaxSize;
        private String jfrBaseSettings;
        private boolean jfrCustomSettings;
        private Integer jfrStop;
        private Integer jfrDump;
        private Integer jfrRecording;
        private Integer jfrInfo;
        private Integer jfrUnlock;

        @Override
        public void parseArguments(String[] args) {
            // Options must be registered before super.parseArguments so that their values can be
            // read afterwards.
            CommandLineParser.CliOption pidOption = addIntOption('d', "pid");
            CommandLineParser.CliOption guiOption = addFlag('g', "gui");
            CommandLineParser.CliOption portOption = addIntOption('p', "port");
            CommandLineParser.CliOption addressOption = addStringOption('a', "address");
            CommandLineParser.CliOption offlineOption = addFlag('o', "offline");
            CommandLineParser.CliOption configOption = addStringOption('c', "config");
            CommandLineParser.CliOption idOption = addStringOption('i', "id");
            CommandLineParser.CliOption noinputOption = addFlag('n', "noinput");
            CommandLineParser.CliOption optionsOption = addStringOption("options");
            CommandLineParser.CliOption callTreeModeOption = addStringOption("call-tree-mode");
            CommandLineParser.CliOption lineNumbersOption = addStringOption("line-numbers");
            CommandLineParser.CliOption profileOption = addStringOption(PROFILE_KEY);
            CommandLineParser.CliOption compactOption = addStringOption("compact");
            CommandLineParser.CliOption ignoreOption = addStringOption(IGNORE_KEY);
            CommandLineParser.CliOption snapshotOption = addStringOption(SNAPSHOT_KEY);
            CommandLineParser.CliOption recordingOption = addStringOption(RECORDING_KEY);
            CommandLineParser.CliOption durationOption = addStringOption(DURATION_KEY);
            CommandLineParser.CliOption delayOption = addStringOption(DELAY_KEY);
            CommandLineParser.CliOption attachListOption = addFlag("attach-list");
            CommandLineParser.CliOption attachUiOption = addIntOption("attach-ui");
            CommandLineParser.CliOption attachHprofUiOption = addIntOption("attach-hprof-ui");
            CommandLineParser.CliOption attachHprofAllOption = addFlag("attach-hprof-all");
            CommandLineParser.CliOption attachFileOption = addStringOption("attach-file");
            CommandLineParser.CliOption attachUserOption = addIntOption("attach-user");
            CommandLineParser.CliOption attachGroupOption = addIntOption("attach-group");
            CommandLineParser.CliOption jfrStartOption = addIntOption("jfr-start");
            CommandLineParser.CliOption jfrMaxSizeOption = addLongOption("jfr-maxsize");
            CommandLineParser.CliOption jfrDumpOnExitOption = addFlag("jfr-dumponexit");
            CommandLineParser.CliOption jfrBaseSettingsOption = addStringOption("jfr-base-settings");
            CommandLineParser.CliOption jfrCustomSettingsOption = addFlag("jfr-custom-settings");
            CommandLineParser.CliOption jfrStopOption = addIntOption("jfr-stop");
            CommandLineParser.CliOption jfrDumpOption = addIntOption("jfr-dump");
            CommandLineParser.CliOption jfrRecordingOption = addIntOption("jfr-recording");
            CommandLineParser.CliOption jfrInfoOption = addIntOption("jfr-info");
            CommandLineParser.CliOption jfrUnlockOption = addIntOption("jfr-unlock");
            super.parseArguments(args);
            pid = (Integer) getValue(pidOption);
            gui = asBoolean(getValue(guiOption));
            port = (Integer) getValue(portOption);
            offline = asBoolean(getValue(offlineOption));
            configFile = (String) getValue(configOption);
            sessionId = (String) getValue(idOption);
            noInput = asBoolean(getValue(noinputOption));
            // --options and --address default to "" rather than null, so later string operations
            // on them need no null check.
            agentOptions = (String) getValue(optionsOption, agentOptions);
            address = (String) getValue(addressOption, address);
            callTreeMode = normalizeCallTreeMode((String) getValue(callTreeModeOption));
            lineNumbers = parseBoolean((String) getValue(lineNumbersOption), "--line-numbers");
            List<Object> profileValues = getValues(profileOption);
            List<Object> compactValues = getValues(compactOption);
            List<Object> ignoreValues = getValues(ignoreOption);
            hasProfile = !profileValues.isEmpty();
            hasCompact = !compactValues.isEmpty();
            hasIgnore = !ignoreValues.isEmpty();
            profilePackages = collectValues(profileValues, "--profile");
            compactPackages = collectValues(compactValues, "--compact");
            ignorePackages = collectValues(ignoreValues, "--ignore");
            snapshotPath = normalizeValue((String) getValue(snapshotOption));
            recordingTypes = validateList(getValues(recordingOption), "--recording");
            duration = validateDuration((String) getValue(durationOption), "--duration");
            delay = validateDuration((String) getValue(delayOption), "--delay");
            attachList = asBoolean(getValue(attachListOption));
            attachUi = (Integer) getValue(attachUiOption);
            attachHprofUi = (Integer) getValue(attachHprofUiOption);
            attachHprofAll = asBoolean(getValue(attachHprofAllOption));
            attachFile = (String) getValue(attachFileOption);
            attachUser = (Integer) getValue(attachUserOption);
            attachGroup = (Integer) getValue(attachGroupOption);
            jfrStart = (Integer) getValue(jfrStartOption);
            jfrDumpOnExit = asBoolean(getValue(jfrDumpOnExitOption));
            jfrMaxSize = asLong(getValue(jfrMaxSizeOption));
            jfrBaseSettings = (String) getValue(jfrBaseSettingsOption);
            jfrCustomSettings = asBoolean(getValue(jfrCustomSettingsOption));
            jfrStop = (Integer) getValue(jfrStopOption);
            jfrDump = (Integer) getValue(jfrDumpOption);
            jfrRecording = (Integer) getValue(jfrRecordingOption);
            jfrInfo = (Integer) getValue(jfrInfoOption);
            jfrUnlock = (Integer) getValue(jfrUnlockOption);
            // Cross-option checks run after all values are read. Each problem goes through
            // showUsageError.
            if (gui && offline) {
                showUsageError("cannot specify --gui and --offline at the same time.");
            }
            if ((configFile != null || sessionId != null) && hasOfflineOptions()) {
                showUsageError("cannot combine --config or --id with inline offline options.");
            }
            if (snapshotPath == null && hasAutomatedRecording()) {
                showUsageError("specify --snapshot when using inline offline automated recording options.");
            }
            // These --noinput checks run before the machine-readable options force noInput below,
            // so those options do not need --gui or --offline.
            if (noInput) {
                if (!gui && !offline) {
                    showUsageError("specify either --gui or --offline.");
                }
                if (gui && port == null) {
                    showUsageError("Specify --port.");
                }
            }
            if (attachList || attachUi != null || attachHprofUi != null || jfrStart != null || jfrStop != null || jfrInfo != null ||
                    jfrDump != null || jfrUnlock != null) {
                noInput = true;
            }
        }

        private String normalizeCallTreeMode(String value) {
            // "instr" is accepted as short for instrumentation before the value is validated
            // against the three mode names.
            if ("instr".equals(value)) {
                value = INSTRUMENTATION_MODE;
            }
            return validateChoice(value, "--call-tree-mode", SAMPLING_MODE, INSTRUMENTATION_MODE, ASYNC_MODE);
        }

        /**
         * null means the option was absent and passes through unchanged. Values are compared
         * exactly and case-sensitively.
         */
        private String validateChoice(String value, String optionName, String... choices) {
            if (value == null) {
                return null;
            }
            for (String choice : choices) {
                if (choice.equals(value)) {
                    return value;
                }
            }
            showUsageError("invalid value for " + optionName + ": " + value);
            return null;
        }

        /**
         * Accepts true/yes/1 and false/no/0 exactly, so "True" is rejected. An absent option gives
         * null.
         */
        private Boolean parseBoolean(String value, String optionName) {
            if (value == null) {
                return null;
            }
            if (value.equals("true") || value.equals("yes") || value.equals("1")) {
                return Boolean.TRUE;
            }
            if (value.equals("false") || value.equals("no") || value.equals("0")) {
                return Boolean.FALSE;
            }
            showUsageError("invalid value for " + optionName + ": " + value + ". Use true or false.");
            return null;
        }

        /**
         * Splits the values like collectValues, then checks each item against the known recording
         * types.
         */
        private List<String> validateList(List<Object> values, String optionName) {
            List<String> result = collectValues(values, optionName);
            String invalidValue = findInvalidRecordingType(result);
            if (invalidValue != null) {
                showUsageError("invalid value for " + optionName + ": " + invalidValue);
            }
            return result;
        }

        /**
         * Each raw value is rejected if it contains a comma, then split on ':'.
         */
        private List<String> collectValues(List<Object> values, String optionName) {
            List<String> raw = new ArrayList<String>();
            for (Object value : values) {
                String item = (String) value;
                if (containsComma(item)) {
                    showUsageError(optionName + " values must be separated with ':' and must not contain commas.");
                }
                raw.add(item);
            }
            return splitAllItems(raw);
        }

        /**
         * Trims the value. A blank value counts as absent, and anything else must pass isDuration.
         */
        private String validateDuration(String value, String optionName) {
            String duration = normalizeValue(value);
            if (duration == null) {
                return null;
            }
            if (!isDuration(duration)) {
                showUsageError("invalid value for " + optionName + ": " + duration +
                        ". Use a number optionally followed by s, m or h.");
            }
            return duration;
        }

        private boolean hasConfigOptions() {
            return callTreeMode != null || lineNumbers != null || hasProfile || hasCompact || hasIgnore;
        }

        private boolean hasAutomatedRecording() {
            return !recordingTypes.isEmpty() || duration != null || delay != null;
        }

        /**
         * Counts --snapshot as an offline option even without any other recording option.
         */
        private boolean hasOfflineOptions() {
            return hasConfigOptions() || snapshotPath != null || hasAutomatedRecording();
        }

        /**
         * Copies the lists into fresh ones, so later changes to the OfflineOptions lists leave
         * these fields untouched.
         */
        private OfflineOptions toOfflineOptions() {
            OfflineOptions options = new OfflineOptions();
            options.callTreeMode = callTreeMode;
            options.lineNumbers = lineNumbers;

            options.profileEnabled = hasProfile;
            options.profilePackages = new ArrayList<String>(profilePackages);
            options.compactEnabled = hasCompact;
            options.compactPackages = new ArrayList<String>(compactPackages);
            options.ignoreEnabled = hasIgnore;
            options.ignorePackages = new ArrayList<String>(ignorePackages);

            options.snapshotPath = snapshotPath;
            options.recordingTypes = new ArrayList<String>(recordingTypes);
            options.duration = duration;
            options.delay = delay;
            return options;
        }
    }

    /**
     * Offline settings after the command line and prompts are merged, serialized into the agent
     * string by appendSettings.
     */
    private static class OfflineOptions {
        private String callTreeMode;
        private Boolean lineNumbers;
        private boolean profileEnabled;
        private List<String> profilePackages = new ArrayList<String>();
        private boolean compactEnabled;
        private List<String> compactPackages = new ArrayList<String>();
        private boolean ignoreEnabled;
        private List<String> ignorePackages = new ArrayList<String>();

        private String snapshotPath;
        private List<String> recordingTypes = new ArrayList<String>();
        private String duration;
        private String delay;

        private boolean hasFilters() {
            return profileEnabled || compactEnabled || ignoreEnabled;
        }

        /**
         * Unlike CommandLineOptions.hasAutomatedRecording, a snapshot path alone also counts as a
         * recording here.
         */
        private boolean hasRecording() {
            return snapshotPath != null || !recordingTypes.isEmpty() || duration != null || delay != null;
        }

        /**
         * Keys are written in a fixed order, each as ",key=value" and skipped when unset. Filter
         * keys are forced when enabled. Example: sampling mode, profile [a, b] and snapshot s.x
         * give ",callTreeMode=sampling,profile=a:b,snapshot=<absolute path of s.x>".
         */
        private void appendSettings(StringBuilder buf) {
            appendOption(buf, "callTreeMode", callTreeMode);
            appendOption(buf, "lineNumbers", lineNumbers);

            appendOption(buf, PROFILE_KEY, joinWithColon(profilePackages), profileEnabled);
            appendOption(buf, "compact", joinWithColon(compactPackages), compactEnabled);
            appendOption(buf, IGNORE_KEY, joinWithColon(ignorePackages), ignoreEnabled);

            appendOption(buf, SNAPSHOT_KEY, snapshotAbsolutePath());
            appendOption(buf, RECORDING_KEY, joinWithColon(recordingTypes));
            appendOption(buf, DURATION_KEY, duration);
            appendOption(buf, DELAY_KEY, delay);
        }

        /**
         * A relative snapshot path is resolved against this process's working directory. An
         * absolute, null or empty path is returned as it is.
         */
        private String snapshotAbsolutePath() {
            if (snapshotPath != null && !snapshotPath.isEmpty()) {
                File file = new File(snapshotPath);
                return file.isAbsolute() ? snapshotPath : file.getAbsolutePath();
            }
            return snapshotPath;
        }
    }

    /**
     * One session entry from a config file. It always has a non-empty ID and a non-null name.
     */
    private static class Session {
        private final String sessionId;
        private final String sessionName;

        private Session(String sessionId, String sessionName) {
            this.sessionId = sessionId;
            this.sessionName = sessionName;
        }

        @Override
        public String toString() {
            return "Session{" +
                    "id='" + sessionId + '\'' +
                    ", name='" + sessionName + '\'' +
                    '}';
        }
    }

    /**
     * The config file path and session ID chosen in askConfigSession, used to build the
     * ",id=...,config=..." settings.
     */
    private static class ConfigSessionChoice {
        private final String configPath;
        private final String sessionId;

        private ConfigSessionChoice(String configPath, String sessionId) {
            this.configPath = configPath;
            this.sessionId = sessionId;
        }
    }

}

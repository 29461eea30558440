/*
 * Dumps the heap of a locally running JVM to a file. execute calls initAttach and selects any JVM
 * with the ALL filter, either by the -p pid or interactively. It then decides whether unreferenced
 * objects are included, resolves a writable, unused file name and calls dumpHeap. Passing -p makes
 * the run non-interactive, because both askDumpUnreferenced and chooseFileName then take their
 * answers from the options.
 */
package com.zendeno.cli;

import com.ejt.framework.util.CommandLineParser.CliOption;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.platform.Platform;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.AttachSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class HprofApplication extends AbstractCommandApplication {
    /**
     * Returned from createParser; execute and its helpers read the parsed pid, file and all values
     * from it.
     */
    private HprofOptions hprofOptions = new HprofOptions();

    @Override
    protected void printUsage() {
        this.console.println(AttachMessages.usage("jpdump.usage", "Usage: jpdump [options]\n\njpdump dumps the heap from a locally running JVM to a file.\nHotspot VMs produce HPROF files, OpenJ9 VMs PHD files.\nHPROF and PHD files can then be opened in the ZendeNo GUI.\n\n* if no argument is given, jpdump lists all locally running JVMs.\n* with the following arguments, you can partially or completely supply the\n  entire user input on the command line:\n\n  -p  --pid=<PID>    The PID of the JVM whose heap should be dumped\n                     With a specified PID, no further questions will be asked.\n  -a  --all          Save all objects. If not specified, only live objects are\n                     dumped\n  -f  --file=<PATH>  Path to the dump file. If not specified, the dump file\n                     <VM name>.hprof is written in the current directory.\n                     If the file already exists, a number is appended.\n  -h  --help         Show this help\n\nNote that the JVM has to be running as the same user as jpdump, otherwise\nZendeNo cannot connect to it."));
        // The Windows service note is also printed when help text is generated, whatever the
        // platform.
        if (Platform.isWindows() || this.isHelpGeneration()) {
            this.console.print(AttachMessages.usage("jpdump.windows.usage", "An exception is Windows services running under the local system account if you\nlist them interactively with jpdump."));
        }

        this.console.println();
        this.exit(this.usageError ? 1 : 0);
    }

    @Override
    protected ConsoleArgs createParser() {
        return this.hprofOptions;
    }

    @Override
    protected void execute() throws UserCanceledException {
        this.initAttach();
        // Only an unsupported agent sets status 1. Cancellation leaves 0, and I/O errors exit
        // through handleError.
        int exitCode = 0;
        AttachSession jm = null;

        try {
            jm = this.findJvm(JvmFilter.ALL, this.hprofOptions.pid);
            if (jm != null) {
                // Short-circuit: the user is asked only when the JVM can dump unreferenced
                // objects.
                boolean includeUnreferenced = jm.canDumpUnreferenced() && this.askDumpUnreferenced();

                File chosenFile = this.resolveDumpFile(jm);
                this.console.println();
                this.console.println(AttachMessages.message("creating.heap.dump.file.0", chosenFile));
                this.console.setStatusMessage(AttachMessages.message("dumping.heap.console"));

                try {
                    jm.dumpHeap(chosenFile.getPath(), includeUnreferenced);
                } finally {
                    // Clears the progress indicator even when dumpHeap throws.
                    this.console.setIndeterminateProgress(false);
                }
            }
        } catch (AgentNotSupportedException e) {
            this.showFailure(AttachMessages.message("agent.not.supported", e.getMessage()));
            this.hintOtherUser(jm);
            exitCode = 1;
        } catch (UserCanceledException e) {
        } catch (IOException e) {
            this.hintOtherUser(jm);
            this.handleError(e);
        }

        // Reached after a successful dump, after a cancellation (which exits with 0) or after an
        // unsupported agent.
        this.exit(exitCode);
    }

    private boolean askDumpUnreferenced() throws UserCanceledException {
        // With an explicit pid, the -a flag decides; otherwise the user is asked, with no as the
        // default.
        if (this.hprofOptions.pid != null) {
            return this.hprofOptions.all;
        } else {
            return this.console.askYesNo(AttachMessages.message("dump.unreferenced.objects.console"), false);
        }
    }

    /**
     * Appends the JVM's extension when the name lacks it, comparing the name in lowercase. If the
     * parent directory is not writable, the same name is used in the user's home directory. While
     * the file exists, a counter goes before the extension: if getExtension returns ".hprof" and
     * vm_42.hprof exists, vm_42_1.hprof is tried next, then vm_42_2.hprof.
     */
    private File resolveDumpFile(AttachSession jm) throws UserCanceledException, IOException {
        String fileName = this.chooseFileName(jm);
        if (!fileName.toLowerCase().endsWith(jm.getExtension())) {
            fileName = fileName + jm.getExtension();
        }

        File chosenFile = (new File(fileName)).getCanonicalFile();
        if (!isWritable(chosenFile)) {
            chosenFile = new File(System.getProperty("user.home"), chosenFile.getName());
            this.console.println(AttachMessages.message("file.not.writable.use.home.dir.console"));
        }

        String baseName = chosenFile.getName();
        String currentName = baseName;

        // append a counter until the file name is unused
        int counter = 0;
        for(; chosenFile.exists(); chosenFile = (new File(chosenFile.getParent(), currentName)).getCanonicalFile()) {
            // The counter is inserted before the extension, which the suffix check above
            // guarantees is present at the end of the name.
            currentName = baseName.substring(0, baseName.length() - jm.getExtension().length()) + "_" + ++counter + jm.getExtension();
        }

        if (!currentName.equals(baseName)) {
            this.console.println(AttachMessages.message("file.exists.name.changed.to.0", currentName));
        }

        return chosenFile;
    }

    /**
     * Calls Files.isWritable on the parent directory's Path through reflection. Any failure,
     * including a null parent, counts as writable.
     */
    private static boolean isWritable(File chosenFile) {
        try {
            Class<?> pathClass = Class.forName("java.nio.file.Path");
            Method toPath = File.class.getDeclaredMethod("toPath");
            Method isWritable = Class.forName("java.nio.file.Files").getDeclaredMethod("isWritable", pathClass);
            return (Boolean)isWritable.invoke(null, toPath.invoke(chosenFile.getParentFile()));
        } catch (Exception e) {
            return true;
        }
    }

    private String chooseFileName(AttachSession jm) throws UserCanceledException {
        // Precedence: the -f path first, then the default vm_<pid> name when a pid was given,
        // otherwise a prompt that offers that default.
        String fileName = "vm_" + jm.getPid() + jm.getExtension();
        if (this.hprofOptions.file != null) {
            return this.hprofOptions.file;
        } else if (this.hprofOptions.pid != null) {
            return fileName;
        } else {
            this.console.more(AttachMessages.message("hprof.extension.explanation.console", jm.getExtension()));
            this.console.println();
            return this.console.askFile(AttachMessages.message("enter.file.name.for.hprof.console", jm.getName()), fileName);
        }
    }

    public static void main(String[] args) throws UserCanceledException {
        run(new HprofApplication(), args);
    }

    @Override
    protected String getProgramName() {
        return "jpdump";
    }

    /**
     * Values stay null or false when an option is absent. A non-null pid switches the run to
     * non-interactive mode.
     */
    private class HprofOptions extends ConsoleArgs {
        private Integer pid;
        private String file;
        private boolean all;

        @Override
        public void parseArguments(String[] args) {
            CliOption pid = this.addIntOption('p', "pid");
            CliOption file = this.addStringOption('f', "file");
            CliOption all = this.addFlag('a', "all");
            super.parseArguments(args);
            this.pid = (Integer)this.getValue(pid);
            this.file = (String)this.getValue(file);
            this.all = this.asBoolean(this.getValue(all));
        }
    }
}

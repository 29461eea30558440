/*
 * Runs with elevated rights to make the helper executable runnable as a Windows service and then
 * start it with a connection port and auth token. When the source directory is outside program
 * files and SYSTEM cannot read it, or when forced, the needed files are copied into a numbered
 * version directory under a per-source folder in program files, and an unchanged copy is reused.
 * The service is then located by its binary path or installed under a free name, then stopped and
 * restarted with the arguments. run ends the process with exit code 0, 1 or exitCodeDenied.
 */
package com.zendeno.elevation;

import com.ejt.framework.io.FileOps;
import com.exe4j.runtime.util.FileUtil;
import com.exe4j.runtime.util.NullOutputStream;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.platform.win32.Win32Services;
import com.zendeno.attach.AttachSetup;
import com.zendeno.attach.Win32Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

public class HelperInstaller {
    /**
     * HelperClient compares the elevated process's exit code against this value to raise
     * ElevationDeniedException.
     */
    public static final int exitCodeDenied = 15;
    /**
     * Relative to an install or source directory; the same path is copied and compared with the
     * service's binary.
     */
    public static final String helperExePath = "bin\\helper\\jphelper.exe";

    private static final int timeoutMillis = 5000;
    private static final String serviceName = "ZendeNo Helper";
    private static final String agentsDirName = "zendeno_agents";
    private static final String helperDirName = "helper";
    /**
     * When set, files are copied into the agents directory even if the source is already in
     * program files or readable by SYSTEM.
     */
    private static final boolean forceInstall = Boolean.getBoolean("zendeno.forceServiceInstall");

    /**
     * Resolved once at class initialization from the module-name property or the working
     * directory.
     */
    public static final File sourceDir = findSourceDir();
    private static File installedDir;

    /**
     * For a module at D\bin\helper\jphelper.exe the "helper" level is skipped and the result is D;
     * for D\bin\x.exe the result is also D. Without the property it is dist under the working
     * directory.
     */
    private static File findSourceDir() {
        File helperDir;
        String moduleName = System.getProperty("exe4j.moduleName");
        if (moduleName != null) {
            File parent = new File(moduleName).getParentFile();
            if (parent.getName().equals(helperDirName))
                parent = parent.getParentFile();
            helperDir = parent.getParentFile();
        }
        else {
            helperDir = new File(System.getProperty("user.dir"), "dist");
        }
        return FileUtil.getCanonicalFile(helperDir);
    }

    /**
     * Synchronized and cached in installedDir, so a process copies files at most once through this
     * path. The source directory is used as is when it lies under program files, by an absolute
     * path prefix check, or when SYSTEM already has access.
     */
    private static synchronized File resolveInstallDir() throws Exception {
        File programFiles = getProgramFilesDir();
        if (forceInstall || ! sourceDir.getAbsolutePath().startsWith(programFiles.getAbsolutePath())) {
            if (forceInstall || ! Win32Helper.hasSystemAccess(sourceDir.getAbsolutePath())) {
                if (installedDir == null)
                    installedDir = installIntoAgents();
                return installedDir;
            }
            else {
                HelperService.log("SYSTEM has access to " + sourceDir);
            }
        }
        else {
            HelperService.log("Already installed into program files");
        }
        return sourceDir;
    }

    /**
     * Returns null only for an unforced source under program files; otherwise it runs the copy
     * each time, without the cache and without the SYSTEM access check.
     */
    public static File getAgentInstallDir() throws NoSuchAlgorithmException, IOException {
        if (!forceInstall && sourceDir.getAbsolutePath().startsWith(getProgramFilesDir().getAbsolutePath()))
            return null;
        return installIntoAgents();
    }

    private static File getProgramFilesDir() {
        return FileUtil.getCanonicalFile(WinFileSystem.getProgramFilesDirectory());
    }

    private static File installIntoAgents() throws IOException {
        // The folder name is the unpadded URL-safe Base64 of the SHA-1 of the source path, 27
        // characters for 20 bytes, so each source directory gets its own folder.
        final String installDirName = Base64.getUrlEncoder().withoutPadding().encodeToString(sha1Digest().digest(sourceDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));
        File installDir = new File(new File(getProgramFilesDir(), agentsDirName), installDirName);
        installDir.mkdirs();
        // Checking isDirectory instead of the mkdirs result also accepts a folder that already
        // existed.
        if (!installDir.isDirectory())
            throw new IOException("Could not create directory " + installDir.getAbsolutePath());

        SortedSet<String> files = listInstallFiles();
        // This also deletes older numbered directories below the highest one found.
        int installCount = findLatestVersion(installDir);
        File backupDir;

        File targetDir;
        if (installCount != 0) {
            File existingVersionDir = new File(installDir, Integer.toString(installCount));
            HelperService.log("Existing installation at " + existingVersionDir.getAbsolutePath());
            if (!needsReinstall(files, existingVersionDir))
                return existingVersionDir;
            // clean up a possible left-over backup and remove the outdated installation
            backupDir = new File(installDir, existingVersionDir.getName() + ".backup");
            // Any earlier backup is removed first so the rename has a free target.
            FileOps.deleteQuietly(backupDir);
            // If the outdated directory cannot be renamed away, the copy goes into the next number
            // instead, leaving the old one in place.
            if (existingVersionDir.renameTo(backupDir))
                FileOps.deleteQuietly(backupDir);
            else
                existingVersionDir = new File(installDir, Integer.toString(installCount + 1));
            targetDir = existingVersionDir;
        }
        else
            targetDir = new File(installDir, "1");

        HelperService.log("Installing into " + targetDir.getAbsolutePath());
        copyFiles(files, targetDir);
        HelperService.log("Installation completed");
        return targetDir;
    }

    /**
     * A fresh instance on each call, since MessageDigest holds state and digestFile needs its own
     * digest per file.
     */
    private static MessageDigest sha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void copyFiles(Collection<String> files, File targetDir) throws IOException {
        for (String file : files) {
            // Relative names use backslashes, which Windows treats as path separators.
            File target = new File(targetDir, file);
            // Parent directories are created because the list holds nested paths such as
            // bin\options entries.
            target.getParentFile().mkdirs();
            FileUtil.copyFile(new File(sourceDir, file), target);
        }
    }

    /**
     * Any listed file that is missing or whose SHA-1 differs from the source triggers a reinstall,
     * as does any regular file in the target that is not on the list. An exception while checking
     * also returns true, so a failed check reinstalls.
     */
    private static boolean needsReinstall(Set<String> files, File targetDir) {
        try {
            for (String file : files) {
                File targetFile = new File(targetDir, file);
                if (!targetFile.isFile()) {
                    HelperService.log("Missing file " + targetFile.getAbsolutePath());
                    return true;
                }
                if (!Arrays.equals(digestFile(targetFile), digestFile(new File(sourceDir, file)))) {
                    HelperService.log("Changed file " + targetFile.getAbsolutePath());
                    return true;
                }
            }
            HelperService.log("No changed files in " + targetDir);
            final Path canonical = FileUtil.getCanonicalFile(targetDir).toPath();
            // The extra 1 skips the separator, so with the root C:\a\1 the file
            // C:\a\1\bin\agent.jar becomes bin\agent.jar, matching the list's form.
            final int canonicalLength = canonical.toString().length() + 1;
            try (Stream<Path> walk = Files.walk(canonical)) {
                if (walk.anyMatch(p -> {
                    if (Files.isRegularFile(p) && !files.contains(p.toString().substring(canonicalLength))) {
                        HelperService.log("Removed file " + p.toString().substring(canonicalLength) + ", " + files);
                        return true;
                    }
                    return false;
                }))
                    return true;
            }
            HelperService.log("No removed files in " + targetDir);
            return false;
        } catch (Exception ex) {
            HelperService.logThrowable(ex);
            return true;
        }
    }

    private static byte[] digestFile(File f) throws IOException {
        MessageDigest digest = sha1Digest();
        try (InputStream fileStream = new BufferedInputStream(new FileInputStream(f))) {
            // The bytes go into a discarding sink only so that the digest sees the whole file.
            FileOps.copy(fileStream, new DigestOutputStream(new NullOutputStream(), digest));
        }
        return digest.digest();
    }

    private static int findLatestVersion(File installDir) {
        // A missing or unreadable directory lists as empty, and names that are not integers, such
        // as "1.backup", count as 0, so an empty folder yields 0.
        OptionalInt latestVersion = Arrays.stream(Optional.ofNullable(installDir.listFiles()).orElse(new File[0]))
                                            .filter(File::isDirectory).mapToInt(f -> {
                                                                                    try {
                                                                                        return Integer.parseInt(f.getName());
                                                                                    }
                                                                                    catch (Exception ex) {
                                                                                        return 0;
                                                                                    }
                                                                                 }).max();
        final int maxSeen = latestVersion.orElse(0);
        // clean up possible left-over installation
        for (int i = 1; i < maxSeen; i++) {
            File oldVersionDir = new File(installDir, Integer.toString(i));
            File concurrentInstallRename = new File(oldVersionDir.getParentFile(), oldVersionDir.getName() + ".backup");
            FileOps.deleteQuietly(concurrentInstallRename);
            if (oldVersionDir.renameTo(concurrentInstallRename)) {
                HelperService.log("Cleaning up left over installation " + oldVersionDir.getAbsolutePath());
                FileOps.deleteQuietly(concurrentInstallRename);
            }
        }
        return maxSeen;
    }

    static private SortedSet<String> listInstallFiles() throws IOException {
        // The result is relative to sourceDir, with backslash separators, and always includes the
        // fixed files even if absent from the source.
        List<String> files = new ArrayList<>(Collections.singletonList("bin\\agent.jar"));

        FilenameFilter all = (dir, name) -> true;

        String[] allFilesWindows = {
                "bin\\attach.jar",
                helperExePath,
                "bin\\jpenable.exe",
                "bin\\jpdump.exe",
                "lib\\nanoxml-2.2.3.jar",
        };
        files.addAll(Arrays.asList(allFilesWindows));
        collectFiles(files, "bin\\options", all);
        // The .install4j tree is copied except names ending in .cfg.
        collectFiles(files, ".install4j", (dir, name) -> !name.endsWith(".cfg"));
        collectFiles(files, "jre", all);

        // Every bin subdirectory whose name starts with "win" is copied in full.
        String[] winPlatforms = new File(sourceDir, "bin").list((dir, name) -> name.startsWith("win") && new File(dir, name).isDirectory());
        if (winPlatforms != null) {
            for (String winPlatform : winPlatforms)
                collectFiles(files, "bin\\" + winPlatform, all);
        }

        // The TreeSet sorts the list and drops duplicates for the copy and compare steps.
        return new TreeSet<>(files);
    }

    private static void collectFiles(Collection<String> files, String directory, FilenameFilter filter) {
        // The filter is applied to directories as well as files at each level, and a missing
        // directory adds nothing.
        File[] children = new File(sourceDir, directory).listFiles(filter);
        if (children != null) {
            for (File child : children) {
                if (child.isFile())
                    files.add(directory + "\\" + child.getName());
                else if (child.isDirectory())
                    collectFiles(files, directory + "\\" + child.getName(), filter);
            }
        }
    }

    /**
     * Looks for the service whose binary is this install's helper, trying "ZendeNo Helper", then
     * "ZendeNo Helper 2", "ZendeNo Helper 3", and so on. Error 1060 (the service does not
     * exist) ends the search and installs a service under the first free name.
     */
    private static void ensureServiceRunning(File installDir, String port, String authToken) throws IOException, ElevationDeniedException {
        final File expectedFile = FileUtil.getCanonicalFile(new File(installDir, helperExePath));
        String serviceName = HelperInstaller.serviceName;
        try {
            // The stored binary path may be quoted, so the quotes are removed and both sides made
            // canonical before comparing.
            File binaryFile = new File(stripQuotes(Win32Services.getServiceBinary(serviceName))).getCanonicalFile();
            for (int i = 2; !binaryFile.equals(expectedFile); i++) {
                serviceName = HelperInstaller.serviceName + " " + i;
                binaryFile = new File(stripQuotes(Win32Services.getServiceBinary(serviceName))).getCanonicalFile();
            }
        } catch (Win32Services.ServiceException ex) {
            // The 1060 catch leaves serviceName as the first name that was not found, and a
            // service is installed under it; other service errors become IOException.
            if (ex.getErrorCode() == 1060) {
                startService(expectedFile, serviceName, port, authToken, true);
                return;
            }
            throw new IOException("service exception", ex);
        }
        // A service already pointing at this install is restarted without reinstalling.
        startService(expectedFile, serviceName, port, authToken, false);
    }

    /**
     * One leading and one trailing quote are removed independently, and null passes through:
     * "C:\x\h.exe" with quotes becomes C:\x\h.exe.
     */
    private static String stripQuotes(String violentlyQuotedPath) {
        if (violentlyQuotedPath != null) {
            if (violentlyQuotedPath.startsWith("\""))
                violentlyQuotedPath = violentlyQuotedPath.substring(1);
            if (violentlyQuotedPath.endsWith("\""))
                violentlyQuotedPath = violentlyQuotedPath.substring(0, violentlyQuotedPath.length() - 1);
        }
        return violentlyQuotedPath;
    }

    private static void startService(File helperFile, String serviceName, String port, String authToken, boolean install) throws ElevationDeniedException, IOException {
        try {
            HelperService.log("Starting service " + serviceName + ": " + helperFile.getAbsolutePath() +
                ", port: " + port + ", install: " + install);
            if (install)
                Win32Services.installService(serviceName, serviceName, helperFile.getAbsolutePath());
            try {
                try {
                    // The service is stopped first so the start passes the new port and token; a
                    // failure to stop is ignored.
                    Win32Services.stopService(serviceName);
                } catch (Win32Services.ServiceException ignored) {}
                String logServicePassThrough = System.getProperty(HelperService.LOG_PASS_THROUGH_PROPERTY);
                if (logServicePassThrough != null)
                    Win32Services.startService(serviceName, new String[]{port, authToken, "-J-Dzendeno.logService=" + logServicePassThrough});
                else
                    Win32Services.startService(serviceName, new String[]{port, authToken});
            } catch (Win32Services.ServiceException ex) {
                // Error code 1056 from stopping or starting is not treated as a failure.
                if (ex.getErrorCode() != 1056)
                    throw ex;
            }
        } catch (Win32Services.ServiceException ex) {
            HelperService.log("Service could not be started with code: " + ex.getErrorCode());
            // These error codes become ElevationDeniedException, which run turns into
            // exitCodeDenied; all others become an IOException and exit code 1.
            if (ex.getErrorCode() == 5 || ex.getErrorCode() == 1060 || ex.getErrorCode() == 5000)
                throw new ElevationDeniedException();
            throw new IOException("service exception", ex);
        }
    }

    /**
     * Every path ends in System.exit: 0 after the service starts, exitCodeDenied on denial, and 1
     * after logging any other Throwable.
     */
    public static void run(String port, String authToken) {
        try {
            AttachSetup.prepare();
            File installDir = resolveInstallDir();
            ensureServiceRunning(installDir, port, authToken);
        } catch (ElevationDeniedException ignored) {
            System.exit(exitCodeDenied);
        } catch (Throwable ex) {
            HelperService.logThrowable(ex);
            System.exit(1);
        }
        System.exit(0);
    }
}

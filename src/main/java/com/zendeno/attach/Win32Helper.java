package com.zendeno.attach;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Windows calls of the attach tools, done with Windows' own command-line tools: cmd for short path
 * names, PowerShell for elevated runs and icacls for access rights.
 */
public class Win32Helper {
    /**
     * The exit code that runElevated returns when the user declined the elevation (Windows'
     * ERROR_CANCELLED).
     */
    public static final int ERROR_CANCELLED = 1223;

    private static final String[] systemPrincipals = {"\\SYSTEM:", "\\Administrators:", "Everyone:", "\\Authenticated Users:", "\\Users:"};

    /**
     * The 8.3 form of an existing path, through cmd's %~s modifier.
     */
    public static String getShortPathName(String path) throws IOException {
        List<String> lines = run("cmd", "/s", "/c", "\"for %I in (\"" + path + "\") do @echo %~sI\"");
        String shortPath = lines.isEmpty() ? "" : lines.get(lines.size() - 1).trim();
        if (shortPath.isEmpty())
            throw new IOException("no short path for " + path);
        return shortPath;
    }

    /**
     * Runs the executable with administrator rights (the UAC prompt), waits for its end and returns
     * its exit code, or ERROR_CANCELLED when the user declined. showCommand is the Windows show
     * state: 0 hidden, 2 minimized, 3 maximized, else normal.
     */
    public static int runElevated(String executable, String arguments, String workingDirectory, int showCommand) throws LaunchException {
        String style = showCommand == 0 ? "Hidden" : showCommand == 2 ? "Minimized" : showCommand == 3 ? "Maximized" : "Normal";
        String script = "$ErrorActionPreference = 'Stop'\n"
                + "try {\n"
                + "  $p = Start-Process -FilePath " + psQuote(executable)
                + (arguments == null || arguments.isEmpty() ? "" : " -ArgumentList " + psQuote(arguments))
                + (workingDirectory == null ? "" : " -WorkingDirectory " + psQuote(workingDirectory))
                + " -WindowStyle " + style + " -Verb RunAs -Wait -PassThru\n"
                + "  'exit ' + $p.ExitCode\n"
                + "} catch {\n"
                + "  if ($_.Exception.Message.Contains((New-Object ComponentModel.Win32Exception " + ERROR_CANCELLED + ").Message)) { 'exit " + ERROR_CANCELLED + "' }\n"
                + "  else { $_.Exception.Message }\n"
                + "}\n";
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        List<String> lines;
        try {
            lines = run("powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded);
        } catch (IOException ex) {
            throw new LaunchException("could not start PowerShell: " + ex.getMessage());
        }
        for (String line : lines) {
            if (line.startsWith("exit ")) {
                try {
                    return Integer.parseInt(line.substring(5).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        throw new LaunchException("could not run " + executable + " elevated: " + String.join(" ", lines).trim());
    }

    /**
     * Whether the SYSTEM account can read the path, from the grants that icacls lists for it
     * (directly or through a group that holds SYSTEM).
     */
    public static boolean hasSystemAccess(String path) {
        try {
            for (String line : run("icacls", path)) {
                if (line.contains("(DENY)"))
                    continue;
                for (String principal : systemPrincipals) {
                    int index = line.indexOf(principal);
                    if (index >= 0) {
                        String rights = line.substring(index + principal.length());
                        if (rights.contains("(F)") || rights.contains("(M)") || rights.contains("(RX)") || rights.contains("(R)") || rights.contains("GR"))
                            return true;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    private static String psQuote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /**
     * Runs a command and returns its output lines (stdout and stderr); a failed start or an
     * interrupted wait is an IOException.
     */
    private static List<String> run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes());
        try {
            process.waitFor();
        } catch (InterruptedException ex) {
            process.destroy();
            throw new IOException(ex);
        }
        return Arrays.asList(output.split("\r?\n"));
    }

    public static class LaunchException extends Exception {
        public LaunchException(String message) {
            super(message);
        }
    }
}

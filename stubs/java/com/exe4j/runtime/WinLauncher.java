// Plain stand-in for the Windows launcher API: there is no Windows host here, so the process is
// never a Windows service.
package com.exe4j.runtime;

public class WinLauncher {
    public static boolean isService() {
        return false;
    }
}

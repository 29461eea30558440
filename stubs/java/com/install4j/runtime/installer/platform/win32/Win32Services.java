// Plain stand-in for the Windows service manager API: there is no Windows host here, so every
// call fails with the error code Windows would give for a missing service (1060) or an
// unsupported request (50).
package com.install4j.runtime.installer.platform.win32;

public class Win32Services {
    private static final int ERROR_NOT_SUPPORTED = 50;
    private static final int ERROR_SERVICE_DOES_NOT_EXIST = 1060;

    public static class ServiceException extends Exception {
        private final int errorCode;

        public ServiceException(int errorCode, String message) {
            super(message + " (error " + errorCode + ")");
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    public static String getServiceBinary(String serviceName) throws ServiceException {
        throw missing(serviceName);
    }

    public static void installService(String name, String displayName, String binaryPath) throws ServiceException {
        throw new ServiceException(ERROR_NOT_SUPPORTED, "no Windows service manager to install " + name);
    }

    public static void startService(String name, String[] arguments) throws ServiceException {
        throw missing(name);
    }

    public static void stopService(String name) throws ServiceException {
        throw missing(name);
    }

    public static void uninstallService(String name) throws ServiceException {
        throw missing(name);
    }

    private static ServiceException missing(String name) {
        return new ServiceException(ERROR_SERVICE_DOES_NOT_EXIST, "no such service: " + name);
    }
}

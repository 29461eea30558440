/*
 * Describes the per-user performance data directory under the temp directory: its path, the temp
 * directory, the user name, a status and how many entries it holds. An instance is filled either
 * by refresh, which probes the local file system, or by the XML constructor. That constructor
 * reads back what saveTo writes under the same attribute names, so a snapshot can be stored and
 * restored.
 */
package com.zendeno.cli;

import com.zendeno.attach.util.TempDirUtil;
import com.zendeno.platform.Platform;

import java.io.File;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class PerfDataInfo {
    public static final String ATTR_DIR = "perfDataDir";
    public static final String ATTR_TEMP_DIR = "perfDataTempDir";
    public static final String ATTR_STATUS = "perfDataStatus";
    public static final String ATTR_FILE_COUNT = "perfDataFileCount";
    public static final String ATTR_USER_NAME = "perfDataUserName";
    /**
     * Stays UNKNOWN until refresh runs or an element supplies a status.
     */
    private PerfDataStatus status = PerfDataStatus.UNKNOWN;
    private String tempDir;
    private String dir;
    private String userName;
    private int fileCount;

    public PerfDataInfo() {
    }

    public PerfDataInfo(IXMLElement element) {
        dir = element.getAttribute(ATTR_DIR, null);
        tempDir = element.getAttribute(ATTR_TEMP_DIR, null);
        userName = element.getAttribute(ATTR_USER_NAME, null);
        // A missing status attribute is passed on as an empty string, and fromString decides how
        // it maps.
        status = PerfDataStatus.fromString(element.getAttribute(ATTR_STATUS, ""));
        try {
            // A missing or non-numeric count yields 0 rather than failing the load.
            fileCount = Integer.parseInt(element.getAttribute(ATTR_FILE_COUNT, "0"));
        }
        catch (NumberFormatException e) {
            fileCount = 0;
        }
    }

    public PerfDataInfo refresh() {
        dir = defaultDir();
        tempDir = TempDirUtil.getTempDir().getAbsolutePath();
        userName = System.getProperty("user.name");
        File perfDir = new File(dir);
        // The status starts at OK and can only be downgraded. A missing directory gives
        // NO_DIRECTORY, or PARENT_NO_DIRECTORY when its parent is missing too; an unlistable
        // directory gives NOT_ACCESSIBLE.
        status = PerfDataStatus.OK;
        if (!perfDir.isDirectory()) {
            status = PerfDataStatus.NO_DIRECTORY;
            if (perfDir.getParentFile() != null && !perfDir.getParentFile().isDirectory()) {
                status = PerfDataStatus.PARENT_NO_DIRECTORY;
            }
        }
        else {
            // listFiles returns null when the directory cannot be listed, and that is treated as
            // an access failure; fileCount then keeps its previous value.
            File[] files = perfDir.listFiles();
            if (files == null) {
                status = PerfDataStatus.NOT_ACCESSIBLE;
            }
            else {
                fileCount = files.length;
            }
        }
        return this;
    }

    public PerfDataStatus getStatus() {
        return status;
    }

    public String getTempDir() {
        return tempDir;
    }

    public String getDir() {
        return dir;
    }

    public boolean isCurrentUser() {
        return isBlank(userName);
    }

    public String getUserName() {
        return userName;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void saveTo(XMLElement element) {
        element.setAttribute(ATTR_DIR, dir);
        element.setAttribute(ATTR_TEMP_DIR, tempDir);
        element.setAttribute(ATTR_USER_NAME, userName);
        element.setAttribute(ATTR_STATUS, status.toString());
        element.setAttribute(ATTR_FILE_COUNT, String.valueOf(fileCount));
    }

    public static String defaultDir() {
        // Builds the temp directory, a separator, "hsperfdata_" and the user name, e.g. /tmp with
        // user dev gives /tmp/hsperfdata_dev.
        StringBuilder buffer = new StringBuilder();
        buffer.append(TempDirUtil.getTempDir().getAbsolutePath());
        buffer.append(File.separator);
        buffer.append("hsperfdata_");
        buffer.append(currentUserName());
        return buffer.toString();
    }

    private static String currentUserName() {
        // fall back to USERNAME on Windows or USER elsewhere if user.name is unusable
        String userName = System.getProperty("user.name");
        // If the environment variable is also missing or empty, the unusable property value is
        // returned as it is, possibly null.
        if (isBlank(userName)) {
            String envName = Platform.isWindows() ? "USERNAME" : "USER";
            String nameFromEnvironment = System.getenv(envName);
            if (nameFromEnvironment != null && !nameFromEnvironment.isEmpty()) {
                userName = nameFromEnvironment;
            }
        }
        return userName;
    }

    private static boolean isBlank(String userName) {
        // Null, whitespace only, or a lone "?" (after trimming) all count as blank.
        return userName == null || userName.trim().isEmpty() || userName.trim().equals("?");
    }

}

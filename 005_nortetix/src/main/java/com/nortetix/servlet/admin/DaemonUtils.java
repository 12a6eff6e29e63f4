package com.nortetix.servlet.admin;

import com.nortetix.infrastructure.Platform;

import java.io.File;

/**
 * Daemon helpers.
 */
public class DaemonUtils {

    /** The directory that holds Tomcat and the applications when no other is given. */
    public static File getDefault360DirForPlatform() {
        if (Platform.isMac()) return new File("/Library/360Works");
        if (Platform.isLin()) return new File("/opt/360Works");
        return new File(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"), "360Works");
    }
}

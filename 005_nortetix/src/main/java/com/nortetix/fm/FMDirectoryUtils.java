package com.nortetix.fm;

import com.nortetix.infrastructure.Platform;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Locates the FileMaker Server installation.
 */
public class FMDirectoryUtils {

    /**
     * Returns the FileMaker Server directory: the system property fmsHome, else the environment variable FMS_HOME,
     * else the platform's install location.
     *
     * @throws FileNotFoundException if there is no such directory, i.e. FileMaker Server is not installed
     */
    public static File getFmsHome() throws FileNotFoundException {
        String path = System.getProperty("fmsHome", System.getenv("FMS_HOME"));
        if (path == null) {
            if (Platform.isMac()) {
                path = "/Library/FileMaker Server";
            } else if (Platform.isLin()) {
                path = "/opt/FileMaker/FileMaker Server";
            } else {
                path = System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files") + "\\FileMaker\\FileMaker Server";
            }
        }
        final File home = new File(path);
        if (!home.isDirectory()) throw new FileNotFoundException("FileMaker Server is not installed at " + home);
        return home;
    }
}

package org.apache.catalina.startup;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Test helper: loads the repo's tomcat/ base with its HTTP connector on a given port and no
 * shutdown port, as the README's start does with its defaults.
 */
public final class RepoTomcatBase {

    private RepoTomcatBase() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Loads (does not start) the server; the caller starts and stops it. */
    public static Catalina load(int httpPort) {
        System.setProperty("catalina.base", new File("tomcat").getAbsolutePath());
        System.setProperty("catalina.home", new File("tomcat").getAbsolutePath());
        System.setProperty("http.port", String.valueOf(httpPort));
        System.setProperty("shutdown.port", "-1");
        Catalina catalina = new Catalina();
        catalina.setAwait(false);
        catalina.load();
        return catalina;
    }
}

/*
 * Integration test that starts Daemon as a separate JVM against two temporary directories, looks
 * up its RemoteDaemon stub in the RMI registry and drives it through a fixed sequence. The
 * sequence covers Tomcat startup, WAR install, stopping and starting the application, undeploy,
 * stopping and starting Tomcat, and shutdown. The tests share the static process, stub and
 * directories and must run in @Order: the application installed in test 2 is stopped in 3 and
 * removed in 4, and test 6 ends the daemon. Setup copies stubs/fms and starts its httpserver with
 * fmsadmin. Teardown kills what is left, stops the httpserver and deletes both directories.
 */
package com.nortetix.servlet.admin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the daemon as its own process on a temporary directory holding the Tomcat 11 that the build unpacked, with
 * the FileMaker Server stand-in (stubs/fms: fmsadmin running nginx on 127.0.0.1:80), and drives it over RMI as the
 * admin web app does. The ports are the daemon's own: Tomcat 42524, RMI 43734.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DaemonTest {
    /**
     * One name serves as the WAR file name, the context path and the nginx location path.
     */
    private static final String APP = "hello";
    /**
     * Tomcat's own port, bypassing the web server on port 80.
     */
    private static final String DIRECT_URL = "http://127.0.0.1:42524/" + APP + "/";

    /**
     * Passed to the daemon as -Ddir360Works; it holds the Tomcat link, daemon.log, the test WAR
     * and what the daemon creates, such as JakartaApplications and CustomJars.
     */
    private static Path dir360Works;
    /**
     * Copy of stubs/fms, passed as -DfmsHome; the daemon edits the nginx config inside it.
     */
    private static Path fmsHome;
    private static Process daemonProcess;
    private static RemoteDaemon daemon;

    @BeforeAll
    static void startDaemon() throws Exception {
        dir360Works = Files.createTempDirectory("dir360Works");
        // A symbolic link puts the build's Tomcat under the expected name without copying it;
        // target/tomcat11 must already be unpacked and the filesystem must allow links.
        Files.createSymbolicLink(dir360Works.resolve("apache-tomcat-11.0.24"),
                Path.of("target/tomcat11/apache-tomcat-11.0.24").toAbsolutePath());
        fmsHome = Files.createTempDirectory("fms");
        IOUtils.copyDirectory(new File("stubs/fms"), fmsHome.toFile());
        // The web server must be running before the daemon starts, and the start command must exit
        // 0.
        fmsadmin("start");

        // The child's classpath is the directory or jar Daemon was loaded from, so it runs the
        // same compiled classes.
        final String classes = new File(Daemon.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Merged output goes to daemon.log inside the temporary directory, which teardown deletes.
        daemonProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                "-Ddir360Works=" + dir360Works, "-DfmsHome=" + fmsHome, Daemon.class.getName())
                .redirectErrorStream(true).redirectOutput(dir360Works.resolve("daemon.log").toFile()).start();

        // Polls every 200 ms for up to 60 s, because the lookup fails until the daemon has bound
        // its registry entry.
        final long until = System.currentTimeMillis() + 60_000;
        while (daemon == null) {
            try {
                daemon = (RemoteDaemon) LocateRegistry.getRegistry("127.0.0.1", 43734).lookup(RemoteDaemon.class.getName());
            } catch (Exception e) {
                // Ends the wait early if the child has died, and reports the last lookup failure.
                assertTrue(daemonProcess.isAlive() && System.currentTimeMillis() < until, "the daemon did not bind to RMI: " + e);
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopEverything() throws Exception {
        try {
            // Asks the process to end, then forces it after 60 s; after test 6 it has normally
            // exited already and this is skipped.
            if (daemonProcess != null && daemonProcess.isAlive()) {
                daemonProcess.destroy();
                if (!daemonProcess.waitFor(60, TimeUnit.SECONDS)) daemonProcess.destroyForcibly().waitFor();
            }
            // a Tomcat that the daemon left behind
            for (String pid : ProcessUtils.findPids("java", dir360Works.toString())) {
                // A pid that has already exited gives an empty handle and is skipped.
                ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroyForcibly);
            }
        } finally {
            fmsadmin("stop");
            IOUtils.deleteRecursive(dir360Works.toFile());
            IOUtils.deleteRecursive(fmsHome.toFile());
        }
    }

    @Test
    @Order(1)
    void startsTomcatInItsOwnBaseAndListsTheManager() throws Exception {
        // Makes sure the stub on port 43734 belongs to the daemon started here and not to another
        // one.
        assertEquals(dir360Works.toFile(), daemon.getInfo().dir360Works, "the daemon that this test started");
        assertTrue(daemon.getApplications(false).containsKey("manager"));
        assertNull(daemon.getInfo().startupError);
        final String users = IOUtils.fileAsString(dir360Works.resolve("JakartaApplications/conf/tomcat-users.xml").toFile());
        // The daemon must have replaced the literal [password] text when it wrote the Tomcat users
        // file.
        assertFalse(users.contains("[password]"));
        assertTrue(Files.isDirectory(dir360Works.resolve("CustomJars")));
    }

    @Test
    @Order(2)
    void installWarDeploysTheApplicationAndForwardsTheWebServerToIt() throws Exception {
        final File war = writeWar();
        // The WAR is passed as a file URL plus its byte length.
        final AppInfo info = daemon.installWar(APP, war.toURI().toURL(), (int) war.length(), Map.of());

        assertEquals(AppInfo.Status.running, info.status);
        assertNull(info.accessiblePort, "it answers through the web server");
        assertNotNull(info.deploymentInfo);
        // The application must answer directly on 42524, the nginx config must gain a location
        // block for its path, and the same path must answer on port 80 through that block.
        assertEquals(200, status(DIRECT_URL));
        assertTrue(IOUtils.fileAsString(fmsHome.resolve("NginxServer/conf/fms_nginx.conf").toFile()).contains("location /" + APP + "/ {"));
        assertEquals(200, status("http://127.0.0.1/" + APP + "/"));
        assertTrue(daemon.getApplications(false).containsKey(APP));
    }

    @Test
    @Order(3)
    void stopAndStartApplicationChangeWhatItAnswers() throws Exception {
        assertEquals(AppInfo.Status.stopped, daemon.stopApplication(APP).status);
        // assertNotEquals accepts any status other than 200 from the stopped context.
        assertNotEquals(200, status(DIRECT_URL));
        // The application list must reflect the stopped state as well.
        assertEquals(AppInfo.Status.stopped, daemon.getApplications(false).get(APP).status);

        assertEquals(AppInfo.Status.running, daemon.startApplication(APP).status);
        assertEquals(200, status(DIRECT_URL));
    }

    @Test
    @Order(4)
    void undeployRemovesTheApplication() throws Exception {
        assertTrue(daemon.undeployApplication(APP, false, Map.of()), "no application of ours is left");
        assertEquals(404, status(DIRECT_URL));
        assertFalse(daemon.getApplications(false).containsKey(APP));
        // Undeploy must remove the WAR from webapps, not only the running context.
        assertFalse(Files.exists(dir360Works.resolve("JakartaApplications/webapps/" + APP + ".war")));
    }

    @Test
    @Order(5)
    void stopAndStartTomcat() throws Exception {
        daemon.stopTomcat();
        // With Tomcat stopped nothing listens on 42524, so the connect is refused instead of
        // returning an HTTP code.
        assertThrows(ConnectException.class, () -> status(DIRECT_URL));
        daemon.startTomcat();
        assertTrue(daemon.getApplications(false).containsKey("manager"));
    }

    @Test
    @Order(6)
    void shutdownStopsTomcatAndEndsTheDaemon() throws Exception {
        daemon.shutdown();
        // waitFor returns false if the daemon JVM is still alive after 90 s.
        assertTrue(daemonProcess.waitFor(90, TimeUnit.SECONDS));
        // A refused connect on 42524 shows Tomcat went down with the daemon.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 42524).close());
    }

    /**
     * Returns the HTTP status code. The 5 s connect and 10 s read timeouts keep a hung server from
     * blocking the run. A refused connect propagates as ConnectException, which tests 5 and 6 rely
     * on.
     */
    private static int status(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            return connection.getResponseCode();
        } finally {
            // disconnect in finally releases the connection whether or not a code was read.
            connection.disconnect();
        }
    }

    /** A WAR with a page and the deployment.properties that the daemon reads. */
    private static File writeWar() throws IOException {
        // Written inside dir360Works, so teardown removes it with the rest.
        final File war = dir360Works.resolve(APP + ".war").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<p>Hello</p>".getBytes(UTF_8));
            // putNextEntry closes the previous entry, so no explicit closeEntry is needed between
            // the two files.
            zip.putNextEntry(new ZipEntry("WEB-INF/classes/deployment.properties"));
            zip.write("version=1.0\n".getBytes(UTF_8));
        }
        return war;
    }

    /**
     * Runs the copied fmsadmin with "<command> httpserver --yes". Merged output is read to the end
     * before waitFor so the child cannot stall on a full pipe, and that output becomes the
     * assertion message on a non-zero exit.
     */
    private static void fmsadmin(String command) throws Exception {
        final Process process = new ProcessBuilder(fmsHome.resolve("Database Server/bin/fmsadmin").toString(), command, "httpserver", "--yes")
                .redirectErrorStream(true).start();
        try (InputStream out = process.getInputStream()) {
            final String output = IOUtils.inputStreamAsString(out);
            assertEquals(0, process.waitFor(), output);
        }
    }
}

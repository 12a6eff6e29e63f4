/*
 * Runs a long-lived daemon that owns a private Tomcat instance and exposes control of it over RMI
 * on the loopback interface. Startup in run() finds or downloads a Tomcat home, builds a separate
 * base directory with generated config and a fresh manager password, stops and then starts Tomcat
 * as a child process, and lists its web applications. Remote calls then deploy, start, stop and
 * undeploy applications through Tomcat's manager text interface, which is authenticated by a
 * JVM-wide Authenticator built from tomcat-users.xml. Deploy and undeploy also edit the forwarding
 * setup of the front web server (Apache httpd on macOS, nginx on Linux, IIS on Windows) and stop,
 * start or poll that server on port 80. clientLock serializes Tomcat lifecycle work and holds
 * remote calls back until hasFinishedInit is set, loopLock keeps the main thread waiting until a
 * shutdown request, and statusLock guards the status text that getInfo reports.
 */
package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.fm.FMDirectoryUtils;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.io.StreamReaderThread;
import com.nortetix.net.LocalhostLookup;
import com.nortetix.shared.DebugTimer;
import com.nortetix.tomcat.TomcatStoppedException;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sun.misc.Signal;
import sun.misc.SignalHandler;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One instance is created by startService and kept in the static daemon field. The
 * UnicastRemoteObject super call exports it while the constructor runs, and setupRmi later binds
 * it by name in a registry. Remote clients reach it through the RemoteDaemon methods, while the
 * thread that called startService stays inside run() until a shutdown is requested.
 */
public class Daemon extends UnicastRemoteObject implements RemoteDaemon {
    private static final Logger log = Logger.getLogger(Daemon.class.getName());

    /**
     * Fixed local ports. The HTTP port is used for manager URLs, direct-mode tests and proxy
     * targets, and the AJP port for Apache and ISAPI worker lines. setupApplicationsDirectory
     * writes all three into server.xml by replacing its bracketed placeholders.
     */
    private static final int TOMCAT_HTTP_PORT = 42524;
    private static final int TOMCAT_AJP_PORT = 42523;
    private static final int TOMCAT_STOP_PORT = 44105;
    /**
     * Directory names resolved under dir360Works. APP_DIR_NAME names the Tomcat base directory
     * (CATALINA_BASE) that setupApplicationsDirectory builds. LEGACY_APP_DIR_NAME and
     * LEGACY_LINUX_TOMCAT_DIRS are read when memory settings are carried forward from an older
     * Tomcat installation.
     */
    private static final String APP_DIR_NAME = "JakartaApplications";
    private static final String LEGACY_APP_DIR_NAME = "Applications";
    private static final String CUSTOM_JARS_DIR_NAME = "CustomJars";
    private static final String[] LEGACY_LINUX_TOMCAT_DIRS = {"/var/lib/tomcat9", "/usr/share/tomcat9"};
    /**
     * Holds the ISAPI redirector DLL and its properties files for IIS; parseWebServerConfig and
     * do_ISAPI_stuff set internalDir to this same path again before using it.
     */
    private static final String INTERNAL_DIR_NAME = "JakartaInternal";

    /**
     * Platform line separator; _parseIIS_siteListing splits command output on it, so on Windows it
     * splits at CRLF.
     */
    private static final String CR = System.lineSeparator();
    /**
     * Null when the environment variable is unset; it is concatenated into the paths of the IIS
     * command-line tools and scripts.
     */
    private static final String WINDIR = System.getenv("WINDIR");

    /**
     * DEFAULT_SITE_NAME is the fallback when the active IIS 7 site cannot be parsed, and it is the
     * site used by the older adsutil and iisvdir path. VDIR_NAME names both the ISAPI filter and
     * the virtual directory that serves the redirector DLL.
     */
    private static final String DEFAULT_SITE_NAME = "Default Web Site";
    private static final String ADSUTIL_PATH = "C:\\Inetpub\\AdminScripts\\adsutil.vbs";
    private static final String VDIR_NAME = "360proxy";

    /**
     * Candidate Apache httpd config files. getWebConfigs keeps the ones that exist on macOS, so
     * one install can edit several of these files, or none.
     */
    private static final File[] apacheConfigLocations = new File[]
            {
                    new File("/Library/FileMaker Server/HTTPServer/conf/httpd.conf"),
                    new File("/etc/httpd/httpd.conf"),
                    new File("/etc/apache2/httpd.conf"),
                    new File("/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/fmi.backup.httpd.conf"),
                    new File("/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/fmi.backup.httpd_server_app.conf"),
                    new File("/Library/Server/Web/Config/apache2/httpd_server_app.conf")
            };

    /**
     * Daemon version reported through DaemonInfo and the logs; BigDecimal keeps the decimal text
     * exact.
     */
    private final static BigDecimal version = new BigDecimal("3.4");
    /**
     * Minimum number that a setenv file must show after the marker text isConfFileObsolete looks
     * for. A lower number, or no marker at all, makes setupApplicationsDirectory replace the file.
     */
    private final static int confVersion = 10;
    private final static int SSL_PORT = 443;
    /**
     * The front web server is fixed by platform. isApache is true on macOS; otherwise
     * writeModProxy takes the nginx branch on Linux and an IIS branch elsewhere.
     */
    private static final boolean isApache = Platform.isMac();
    /**
     * True on Windows when os.version does not start with "5.", e.g. "10.0" gives true and "5.2"
     * gives false. It selects the appcmd-based IIS commands over the adsutil and iisvdir scripts.
     */
    private static final boolean isWin7Kernel = Platform.isWin() && !System.getProperty("os.version").startsWith("5.");

    private final File applicationsDir;
    private final List<String> builtInApps;
    /**
     * Guards keepLooping and exitJvm; run() waits on this lock and doShutdown notifies it.
     */
    private final Object loopLock = new Object();
    /**
     * Guards runningTomcat and hasFinishedInit and serializes Tomcat lifecycle work. run() holds
     * it for the whole startup, so remote calls block in waitForInitToFinish until startup ends.
     * Java monitors are reentrant, so nested synchronized blocks on it in one thread, such as
     * installWar calling stopApplication, do not deadlock.
     */
    private final Object clientLock = new Object();
    /**
     * Guards currentStatus alone, so getInfo can read the status while another thread holds
     * clientLock for a long operation.
     */
    private final Object statusLock = new Object();
    /**
     * The same object is returned by every getInfo call. run() fills its fixed fields once, and
     * getInfo refreshes currentStatus before returning it.
     */
    private final DaemonInfo daemonInfo = new DaemonInfo();
    private final boolean jpdaDebug;
    private final File dir360Works;

    /**
     * Set by startService; stopService dereferences it, so stopService has to run in the same JVM
     * after startService.
     */
    private static Daemon daemon;

    private boolean exitJvm;
    private File apacheTomcatDir;
    private File internalDir;
    private String IIS_site_name;
    /**
     * Map from application name to AppInfo, replaced as a whole by scanApplications. It is
     * volatile so that other threads see the new map as soon as it is assigned.
     */
    private volatile Map<String,AppInfo> applications;

    /**
     * Cleared by doShutdown under loopLock to release run() from its wait loop.
     */
    private boolean keepLooping = true;
    /**
     * Tomcat child process started by startTomcat. The watcher thread clears it when the process
     * exits, and stopTomcat uses it to wait for the process or destroy it.
     */
    private java.lang.Process runningTomcat;
    private String currentStatus;
    /**
     * Records that the manager password has been read and the Authenticator installed.
     * setupApplicationsDirectory resets it because it writes a new random password.
     */
    private boolean didReadPassword;
    private String javaHome;
    private File logDir;

    /**
     * Set once at the end of startup, whether startup succeeded or failed; waitForInitToFinish
     * waits on clientLock until it becomes true.
     */
    private boolean hasFinishedInit;

    public static void main(String[] args) throws RemoteException {
        startService(args);
    }

    /**
     * Logs system and classpath details, then builds the daemon and calls run(), which does not
     * return until a shutdown is requested. An argument equal to "debug" makes startTomcat launch
     * Tomcat with the jpda option.
     */
    public static void startService(final String[] args) throws RemoteException {
        log.info(LogUtils.getSystemInfo(false, true, true));
        log.info(ClassUtils.dumpAllClassPaths(Daemon.class.getClassLoader()));

        Logger.getLogger("sun.rmi.server.call").setLevel(Level.FINE);
        final List<String> argList = Arrays.asList(args);
        log.info("startService() was called with params: " + argList);
        final boolean debug = argList.contains("debug");
        daemon = new Daemon(debug);
        daemon.run();
    }

    public static void stopService(final String[] args) {
        log.info("stopService() was called with params: " + Arrays.asList(args));
        // Requests a shutdown with JVM exit. The thread in run() then stops Tomcat and calls
        // System.exit.
        daemon.doShutdown(true);
    }

    /**
     * Package-level entry that builds a daemon without jpda debugging.
     */
    Daemon() throws RemoteException {
        this(false);
    }

    private Daemon(final boolean jpdaDebug) throws RemoteException {
        // Exports this object on an anonymous port whose server socket is bound to the loopback
        // address, so remote calls are accepted from the local machine alone.
        super(0, null, port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress()));
        applications = new HashMap<>();
        builtInApps = Arrays.asList("manager", "host-manager");

        this.jpdaDebug = jpdaDebug;
        this.didReadPassword = false;
        this.hasFinishedInit = false;
        File dir360WorksDir;
        // On Windows the base directory comes from the registry. A missing entry falls back to the
        // platform default, while any other read error aborts construction with a RemoteException.
        if (!Platform.isMac() && !Platform.isLin()) {
            try {
                String location = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\360Works\\MirrorSync", "InstallLocation");
                log.info("Install location: " + location);
                dir360WorksDir = new File(location);
            } catch (NoSuchRegistryEntryException e) {
                log.log(Level.WARNING, "did not find the install location in the registry", e);
                dir360WorksDir = DaemonUtils.getDefault360DirForPlatform();
            } catch (IOException io) {
                log.log(Level.SEVERE, "Could not read install location from registry", io);
                throw new RemoteException("Could not read install location from registry", io);
            }
        } else {
            // On macOS and Linux the dir360Works system property, when set, replaces the platform
            // default.
            final String dir360WorksProp = System.getProperty("dir360Works");
            dir360WorksDir = (dir360WorksProp != null) ? new File(dir360WorksProp) : DaemonUtils.getDefault360DirForPlatform();
        }
        dir360Works = dir360WorksDir;
        // Both directories are derived from dir360Works. applicationsDir is the CATALINA_BASE that
        // this class passes to its Tomcat start and stop calls.
        internalDir = new File(dir360Works, INTERNAL_DIR_NAME);
        applicationsDir = new File(dir360Works, APP_DIR_NAME);
    }

    private void run() {
        // Startup order, with each stage timed by the DebugTimer: resolve the IIS site name, fill
        // DaemonInfo, install signal handlers, open RMI, then prepare and launch Tomcat while
        // holding clientLock.
        try (final DebugTimer dt = new DebugTimer("Starting Daemon.run()")) {
            try {
                // If the active IIS site cannot be parsed, the default site name is used instead
                // of aborting startup; off Windows the default is used directly.
                IIS_site_name = isWin7Kernel? activeIIS7_SiteName() : DEFAULT_SITE_NAME;
            } catch (ApplicationException e) {
                log.log(Level.SEVERE, "Could not determine iis7 active site name, falling back to default_site_name", e);
                IIS_site_name = DEFAULT_SITE_NAME;
            }
            log.info("360Works Tomcat Daemon version " + version + " is starting...");

            daemonInfo.version = version;
            daemonInfo.tomcatPort = TOMCAT_HTTP_PORT;
            daemonInfo.dir360Works = dir360Works;
            try {
                // A failed local host lookup leaves daemonAddress unset without stopping startup.
                daemonInfo.daemonAddress = InetAddress.getLocalHost();
            } catch (final UnknownHostException e) {
                log.log(Level.WARNING, "Could not set daemonAddress", e);
            }

            // On macOS and Linux, TERM and INT request shutdown with JVM exit. That releases the
            // wait loop below, so Tomcat is stopped before the process ends. Failures to install
            // the sun.misc handlers are logged and startup continues.
            if (Platform.isMac() || Platform.isLin()) {   //linux same
                dt.markTime("Set up signal handlers");
                try {
                    final SignalHandler signalHandler = new SignalHandler() {
                        public void handle(final Signal sig) {
                            log.info(sig.getName() + " received");
                            doShutdown(true);
                        }
                    };
                    Signal.handle(new Signal("TERM"), signalHandler);
                    Signal.handle(new Signal("INT"), signalHandler);
                } catch (final Exception e) {
                    log.log(Level.SEVERE, "Exception occurred while setting up signal handlers; OS Name is " + System.getProperty("os.name"), e);
                }
            }

            /* Set up RMI to receive commands from 360works servlet */
            dt.markTime("Setup RMI");
            // RMI is opened before clientLock is taken. Calls that arrive now block in
            // waitForInitToFinish until the block below releases the lock with hasFinishedInit
            // already set.
            setupRmi();

            synchronized (clientLock) { // synchronize by the object lock
                try {
                    // Finds or downloads the Tomcat home and sets apacheTomcatDir, which the stop,
                    // setup and start steps below need for CATALINA_HOME.
                    scanTomcatDirs();

                    // pre-emptively stop tomcat
                    log.info("Pre-emptively stopping Tomcat on daemon launch");
                    // Stopping first means that a Tomcat process still running from this base
                    // directory does not hold the fixed ports when the new one starts; stopTomcat
                    // also kills matching java processes by pid.
                    stopTomcat(applicationsDir, dt);

                    log.info("Starting Tomcat on daemon launch");
                    try {
                        dt.markTime("Setup applications directory");
                        // Rebuilds conf and bin in the base directory on every launch; this also
                        // writes a new random manager password and reads it back.
                        setupApplicationsDirectory(applicationsDir, apacheTomcatDir, dt);
                    } catch (final IOException e) {
                        throw new ApplicationException("Applications directory could not be configured: " + e.toString(), e);
                    }

                    log.info("Starting Tomcat on daemon launch");
                    dt.markTime("Starting tomcat");
                    // startTomcat returns once Tomcat's output shows its startup line, so the
                    // manager list can be requested straight away.
                    startTomcat(applicationsDir, dt);
                    dt.markTime("Scanning applications");
                    // Lists the installed applications without testing them, filling the
                    // applications map.
                    scanApplications(false, null, dt);
                } catch (final Throwable t) {
                    log.log(Level.SEVERE, "Tomcat could not be started. The daemon will continue running to respond to status messages, but no applications will execute.", t);
                    // Catch a Throwable here in case something went wrong within Tomcat's JVM.
                    daemonInfo.startupError = t;
                } finally {
                    // Runs even after a failure, so blocked remote calls are released and can read
                    // the stored error instead of waiting.
                    hasFinishedInit = true;
                    clientLock.notifyAll();
                    log.info("Init has finished");
                }
            }
        }

        log.info("Startup finished; going into waiting mode");

        // "keepLooping" may be set to false by the RMI shutdown method.
        try {
            // The while loop checks keepLooping again after each wake-up, which guards against
            // spurious wake-ups.
            synchronized (loopLock) {
                while (keepLooping) loopLock.wait();
            }
        } catch (final InterruptedException e) {
            log.log(Level.WARNING, "Daemon thread was interrupted; exiting", e);
        }

        // Shutdown path. Tomcat is stopped before the process may exit, and exitJvm is read under
        // loopLock because doShutdown writes it from another thread.
        try (DebugTimer stopTimer = new DebugTimer("Exiting daemon")) {
            log.info("Loop ended; exiting...");
            stopTomcat(applicationsDir, stopTimer);

            boolean exitJvm;
            synchronized (loopLock) {
                loopLock.notifyAll();
                exitJvm = this.exitJvm;
            }
            log.info("Exiting process");
            // With exitJvm false, run() simply returns to startService.
            if (exitJvm) System.exit(0);
        }
    }

    private void scanApplications(
            boolean testEachApp,
            @Nullable final String individualTestApp,
            final DebugTimer dt) throws ApplicationException, TomcatStoppedException {

        log.info("Scanning application list...");
        // The directory scan runs first so that apacheTomcatDir is set, which readPassword needs
        // if it has to rebuild the base directory.
        scanTomcatDirs();

        // Installs the Authenticator that answers the manager's authentication challenge for
        // localhost on the Tomcat port.
        readPassword(dt);
        try {
            // The parser expects a header line, then one line per app shaped
            // "/path:status:sessions:docBase". For example "/myapp:running:0:myapp" gives name
            // myapp, status running, sessionCount 0 and applicationPath myapp.
            final URL url = new URL("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/list");
            final URLConnection connection = url.openConnection();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
            try {
                // The first line is read as a header and only logged.
                String header = reader.readLine();
                log.fine("Header: " + header);
                final List<AppInfo> result = new LinkedList<>();
                String eachLine;
                final File webappsDir = new File(applicationsDir, "webapps");
                while ((eachLine = reader.readLine()) != null) {
                    final String[] pieces = eachLine.split(":");
                    final AppInfo appInfo = new AppInfo();
                    // substring(1) drops the leading slash of the context path, so the root
                    // context "/" yields an empty name.
                    appInfo.name = pieces[0].substring(1);
                    try {
                        // A status text that is not an AppInfo.Status constant is logged, and the
                        // field keeps its default value.
                        appInfo.status = AppInfo.Status.valueOf(pieces[1]);
                    } catch (final IllegalArgumentException e) {
                        log.log(Level.SEVERE, "Unexpected status (" + pieces[1] + ")");
                    }

                    // A line with fewer than four colon-separated fields, or a session count that
                    // is not a number, throws a runtime exception out of the scan.
                    appInfo.sessionCount = Integer.parseInt(pieces[2]);
                    appInfo.applicationPath = pieces[3];

                    // read deployment.properties for apps that are not built in
                    if (!builtInApps.contains(appInfo.name)) {
                        final File contextDir = new File(webappsDir, appInfo.applicationPath);
                        final File classDir = new File(contextDir, "WEB-INF/classes");

                        try (final URLClassLoader cl = new URLClassLoader(new URL[]{classDir.toURI().toURL()})) {
                            final InputStream stream = cl.getResourceAsStream("deployment.properties");
                            if (stream != null) {
                                appInfo.deploymentInfo = new DeploymentInfo(stream);
                            } else {
                                log.info("Could not find deployment.properties in class directory " + classDir);
                            }
                        } catch (final Throwable t) {
                            // A failure to read the properties leaves deploymentInfo unset but
                            // keeps the app in the list.
                            log.log(Level.WARNING, "Could not retrieve DeploymentInfo", t);
                        }
                    }

                    result.add(appInfo);
                }
                log.info("All Tomcat applications: " + result);

                final Map<String, AppInfo> scanned = new HashMap<>(result.size());
                // Testing pass. An app is tested when testEachApp is set or when it is the named
                // individualTestApp, unless it is built in or stopped. Before the first app test,
                // testWebApp(null) probes the web server root once.
                if (result.size() > 0) {
                    AppInfo currentApp = null;
                    try {
                        boolean didTestWithNoApp = false;
                        for (final AppInfo info : result) {
                            if ((testEachApp || info.name.equals(individualTestApp)) && !builtInApps.contains(info.name)) {
                                if (info.status != AppInfo.Status.stopped) {
                                    if (!didTestWithNoApp) {
                                        setStatus("Testing installation...");
                                        testWebApp(null);
                                        didTestWithNoApp = true;
                                    }
                                    currentApp = info;
                                    testWebApp(info);
                                }
                            }

                            // Apps are put into the new map whether or not they were tested.
                            scanned.put(info.name, info);
                        }
                    } catch (final InterruptedException e) {
                        // An interrupt during testing keeps the results gathered so far and adds
                        // the untested apps with putIfAbsent, so the map still lists every app
                        // that Tomcat reported.
                        final String appName = currentApp == null ? "<none>" : currentApp.name;
                        log.info("Interrupted while testing application " + appName + "; will skip tests");
                        testEachApp = false;
                        for (final AppInfo info : result) scanned.putIfAbsent(info.name, info);
                    }
                }
                // The finished map replaces the field in one assignment, so concurrent readers see
                // either the old map or the complete new one.
                applications = scanned;
            } finally {
                reader.close();
            }
        } catch (final ConnectException e) {
            throw new TomcatStoppedException("Tomcat is not running");
        } catch (final IOException e) {
            throw new ApplicationException("Could not scan list of applications: " + e, e);
        }
    }

    public void setDir360Works(final File dir360Works) throws RemoteException {
    }

    @Nullable
    public AppInfo installWar(
            final String applicationName,
            final URL warFileLocation,
            final int byteLength,
            final Map<String, String> redirects
    ) throws RemoteException, ApplicationException, TomcatStoppedException {
        log.info("installWar called with daemon version " + version + " for application " + applicationName + " from URL " + warFileLocation);
        // Blocks until startup has finished. The method then works in three phases: preparation
        // under clientLock, the WAR upload to the manager, then a new test with a possible web
        // server restart.
        waitForInitToFinish();
        try (DebugTimer dt = new DebugTimer("installWar() called from RMI client")) {

            // Web config entries are gathered before clientLock is taken; off macOS this is a
            // single entry with no file.
            List<WebConfig> webConfigs = getWebConfigs();
            log.info("Waiting for clientLock to become available...");

            boolean didStopWebServer = false;

            synchronized (clientLock) {
                scanTomcatDirs();

                try {
                    for (WebConfig webConfig : webConfigs) {
                        // Parsing records for each config whether this app is already mapped and
                        // which proxy modules are loaded; writeModProxy reads those flags later.
                        parseWebServerConfig(webConfig, applicationName);
                    }
                    // Off macOS, a web server that answers its root URL on port 80 or 443 is
                    // stopped for the install and restarted in the finally block below.
                    if (!isApache && testWebApp(null)) {
                        stopWebServer();
                        didStopWebServer = true;
                    }
                } catch (Exception e) {
                    // Web server problems here are logged and swallowed, so the app can still be
                    // deployed and reached on the direct Tomcat port.
                    log.log(Level.SEVERE, "Unexpected error occurred while scanning web server configurations. Proceeding anyway, so that we can run in direct " + TOMCAT_HTTP_PORT + " mode.", e);
                }

                readPassword(dt);

                try {
                    // Stops a running older version first. If stopping fails, the app is
                    // undeployed completely with permanentlyRemove false, which keeps the shared
                    // web server setup.
                    stopApplication(applicationName);
                } catch (ApplicationException e) {
                    log.log(Level.WARNING, "Could not stop application; will completely remove it instead", e);
                    _undeployApplication(webConfigs, applicationName, false, redirects, dt);
                }
            }

            try {
                setStatus("Installing application " + applicationName);

                TomcatForwardingException tomcatException = null;
                try {
                    // update=true asks the manager to replace an existing app at the same context
                    // path.
                    final String deployString = "http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/deploy?update=true&path=/" + applicationName;

                    try {
                        try {
                            final InputStream in = warFileLocation.openStream();

                            final URL deployUrl = new URL(deployString);
                            final HttpURLConnection connection = (HttpURLConnection) deployUrl.openConnection();
                            // PUT with fixed-length streaming sends the body without buffering it
                            // in memory. byteLength has to equal the size of the WAR, or
                            // HttpURLConnection fails the upload with an IOException.
                            connection.setRequestMethod("PUT");

                            // setup streaming to send the .war file
                            connection.setFixedLengthStreamingMode(byteLength);
                            connection.setDoOutput(true);
                            connection.setDoInput(true);
                            // Read timeout of 120000 ms, i.e. two minutes, for Tomcat's reply to
                            // the upload.
                            connection.setReadTimeout(120000);
                            log.info("Uploading application .war file to " + deployUrl);

                            final OutputStream out;
                            // If the output stream cannot be opened, the WAR stream is closed
                            // here, because the finally block below covers only the copy.
                            try {
                                out = connection.getOutputStream();
                            } catch (final IOException e) {
                                in.close();
                                throw e;
                            }
                            try {
                                // Copies the WAR to the request body in 8192-byte chunks; both
                                // streams are closed in the finally block whether or not the copy
                                // succeeds.
                                final long bytesWritten = IOUtils.writeInputToOutput(in, out, 8192);
                                log.info("Uploaded application to Tomcat; byte length " + bytesWritten);
                            } catch (final IOException e) {
                                final IOException ioe = new IOException("Error while trying to write invoke URL " + deployUrl + "; " + e.toString());
                                log.log(Level.WARNING, ioe.getMessage(), ioe);
                                throw ioe;
                            } finally {
                                in.close();
                                out.close();
                            }

                            log.info("Reading upload result from " + deployUrl);
                            try {
                                final InputStream result = connection.getInputStream();
                                try {
                                    final String uploadResult = IOUtils.inputStreamAsString(result);
                                    log.info("uploadResult: " + uploadResult);
                                    // The manager reply has to contain "OK"; anything else is
                                    // raised as the install error, carrying Tomcat's text.
                                    if (!uploadResult.contains("OK")) {
                                        throw new ApplicationException("Unable to install " + applicationName + ": " + uploadResult);
                                    }
                                } finally {
                                    result.close();
                                }

                            } catch (final IOException e) {
                                // we have to handle this specially, because some Tomcat errors come back as an IOException
                                final InputStream errorStream = connection.getErrorStream();
                                // An HTTP error status makes getInputStream throw. When an error
                                // stream is present it carries Tomcat's message, which is passed
                                // on in the exception text.
                                if (errorStream == null) {
                                    final String message = "Unable to install " + applicationName + ": " + e.toString();
                                    log.log(Level.WARNING, message, e);
                                    throw new ApplicationException(message);
                                } else {
                                    // Windows: java.io.IOException: Server returned HTTP response code: 500 for URL: http
                                    final String message = "Unable to install " + applicationName + " because of a Tomcat error: " + IOUtils.inputStreamAsString(errorStream);
                                    log.log(Level.WARNING, message, e);
                                    throw new ApplicationException(message);
                                }
                            }

                        } catch (final FileNotFoundException e) {
                            // FileNotFoundException comes from opening warFileLocation. Off macOS,
                            // an "Access is denied" message gets a hint about network volumes;
                            // other cases report the raw error.
                            if (Platform.isMac() || !e.getMessage().contains("Access is denied")) {
                                final String message = "Could not install application because of an error: " + e.toString();
                                log.log(Level.SEVERE, message, e);
                                throw new ApplicationException(message, e);
                            } else {
                                // Windows error: java.io.FileNotFoundException: (Access is denied)
                                final String message = "Could not read the application installation file. If this is on a network volume, try copying it to a local drive.";
                                log.log(Level.SEVERE, message, e);
                                throw new ApplicationException(message, e);
                            }
                        }

                    } catch (final ConnectException e) {
                        // we catch ConnectException and IOException separately since the ConnectException will be perfectly clear to client.
                        throw new TomcatStoppedException("Tomcat is not running.");
                    } catch (final IOException e) {
                        // Reached for IO failures other than a refused connection, which the
                        // ConnectException catch above turns into TomcatStoppedException.
                        final String message = "Error occurred while trying to deploy application at URL " + deployString + ": " + e.toString();
                        log.log(Level.SEVERE, message, e);
                        throw new ApplicationException(message, e);
                    }

                    // write out the configuration file, in an attempt to re-attach mount points for any already-installed apps
                    try {
                        // doOtherAppsExist is true when the config already maps this app or when
                        // non-built-in apps are known. That makes do_ISAPI_stuff skip copying the
                        // DLL and registering the IIS filter. applications is the map from the
                        // last scan and may already include this app.
                        final HashSet<String> ourApps = new HashSet<>(applications.keySet());
                        ourApps.removeAll(builtInApps);
                        for (WebConfig webConfig : webConfigs) {
                            writeModProxy(true, applicationName, webConfig, webConfig.isAppMapped || ourApps.size() > 0, redirects);
                        }

                    } catch (final TomcatForwardingException e) {
                        // A forwarding failure does not fail the install; it is attached to the
                        // returned AppInfo as forwardingException.
                        tomcatException = e;
                        log.log(Level.WARNING, "Could not enable TomcatForwarding", e);
                    } catch (final Exception e) {
                        final String message = "Could not configure web server forwarding because of an error: " + e.toString();
                        // Other forwarding errors are only logged and leave forwardingException
                        // null.
                        log.log(Level.SEVERE, message, e);
                    }

                } catch (ApplicationException e) {
                   // These catches only log before rethrowing; the finally block still restarts a
                   // web server that was stopped above.
                   log.log(Level.SEVERE, "Installation failed", e);
                   throw e;
                } catch (RuntimeException e) {
                   log.log(Level.SEVERE, "Installation failed", e);
                   throw e;
                } catch (Error e) {
                   log.log(Level.SEVERE, "Installation failed", e);
                   throw e;
                } finally {

                    // if the web server was stopped to run a test, restart it.
                    if (didStopWebServer) startWebServer();
                }


                // scan application status now that the installation is complete
                scanApplications(false, applicationName, dt);
                // The rescan tests this app alone. A non-null accessiblePort means the web server
                // route failed and the app answered by SSL, on the direct port, or not at all.
                AppInfo result = applications.get(applicationName);

                // Restarts the web server. If the restart fails and the app answers on the Tomcat
                // port alone, the install fails with a message that gives the direct address;
                // other restart failures are only logged.
                if (result != null && result.accessiblePort != null ) {
                    try {
                        // make sure that the web server is running
                        restartWebServer();
                    } catch (ApplicationException e) {
                        log.log(Level.WARNING,
                                                "Application Exception. \n" +
                                                result.toString() + "\n" +
                                                "AccessiblePort: "  + result.accessiblePort + "\n" +
                                                "url" + result.url);
                       //If we are trying to talk directly to Tomcat AppException makes sense
                       if ( result.accessiblePort == TOMCAT_HTTP_PORT) {
                            throw new ApplicationException(applicationName + " is running, but web server forwarding could not be configured.  You can access " +
                                    applicationName + " using this address: \n" +
                                    "http://localhost:" + TOMCAT_HTTP_PORT + "/" + applicationName + "/\n" +
                                    "If you want to access it over port 80 or 443, you will need to manually configure the web server.",
                                    e);
                        }
                    }
                    // Marks the web server as touched so the finally block schedules the delayed
                    // start check. On Windows a three-second pause comes before the app is tested
                    // again.
                    didStopWebServer = true;
                    sleepOnWindows();
                    // scan application status now that the webserver has restarted
                    scanApplications(false, applicationName, dt);
                    result = applications.get(applicationName);
                }

                // A null result means the app was missing from the manager list after deploying.
                if (result != null) result.forwardingException = tomcatException;
                return result;

            } finally {
                setStatus(null);
                log.info("Finished installWar " + applicationName);
                if (didStopWebServer) {
                    delayedStartWebServerCheck();
                }
            }
        }
    }

    /**
     * Make sure the web server is started in a timely fashion
     */
    private void delayedStartWebServerCheck() {
        // On macOS a background thread waits 11 seconds and then calls startWebServer, which
        // issues start commands only if port 80 is not answering. Errors on that thread are logged
        // and do not reach the caller; other platforms do nothing here.
        if (Platform.isMac()) {
            log.info("Starting thread to check web server in 11 seconds.");
            new Thread("Web Server delayed start") {
                @Override
                public void run() {
                    try {
                        Thread.sleep(11000);
                        log.info("Delayed start web server check running.");
                        startWebServer();

                    } catch (InterruptedException e) {
                        log.log(Level.WARNING, "Will not do a delayed web server check because the process was interrupted");
                    } catch (ApplicationException e) {
                        log.log(Level.WARNING, "Delayed web server start check failed", e);
                    }

                }
            }.start();
        }
    }

    /**
     * Pauses for three seconds on Windows only.
     */
    private void sleepOnWindows() {
        if (Platform.isWin()) {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, which aborts installWar after the web server
                // restart.
                throw new RuntimeException(e);
            }
        }
    }

    private List<WebConfig> getWebConfigs() {
        List<WebConfig> webConfigs;

        // The Apache list is empty when none of the candidate files exists, and callers' loops
        // then do nothing. Other platforms get one WebConfig with a null file, whose isAppMapped
        // flag the ISAPI code reads.
        if (isApache) {
            webConfigs = new ArrayList<>(apacheConfigLocations.length);
            for (File apacheConfigFile : apacheConfigLocations) {
                if (apacheConfigFile.exists()) webConfigs.add(new WebConfig(apacheConfigFile));
            }
        } else { // Not Apache: a single config entry without a config file
            webConfigs = Collections.singletonList(new WebConfig(null));
        }

        return webConfigs;
    }

    @Nullable
    public AppInfo startApplication(final String name) throws ApplicationException, RemoteException, TomcatStoppedException {
        waitForInitToFinish();
        // The status is set before the manager call, so getInfo can show it while the call runs.
        setStatus("Starting application " + name);
        try (final DebugTimer dt = new DebugTimer("startApplication called from RMI client")) {
            log.info("Waiting for clientLock to become available...");
            final int timeoutSeconds;
            // The block only waits for clientLock to be free; the start request itself runs
            // without holding the lock.
            synchronized (clientLock) {
                timeoutSeconds = 30;
            }
            try {
                // Manager start with a 30-second read timeout. The rescan then tests this app, and
                // afterwards its status is set to running whatever the test found.
                executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/start?path=/" + name, timeoutSeconds * 1000, dt);
                scanApplications(false, name, dt);
                final AppInfo appInfo = applications.get(name);
                if (appInfo != null) appInfo.status = AppInfo.Status.running;
                log.info("Finished startApplication " + name);
                return appInfo;
            } catch (final SocketTimeoutException e) {
                // A read timeout from the manager is turned into an ApplicationException that
                // names the timeout.
                throw new ApplicationException("The application did not start after " + timeoutSeconds + " seconds. Contact 360Works for support.");
            } finally {
                setStatus(null);
            }
        }
    }

    @Nullable
    public AppInfo stopApplication(final String name) throws ApplicationException, RemoteException {
        waitForInitToFinish();
        setStatus("Stopping old application version " + name);
        try (DebugTimer dt = new DebugTimer("stopApplication called from RMI client")) {
            log.info("Waiting for clientLock to become available...");
            // Empty block: it waits for clientLock to be free but does not hold it for the stop
            // itself.
            synchronized (clientLock) {
                // only waits until the lock is free
            }
            final int timeoutSeconds = 10;
            // The AppInfo is taken from the last scan before stopping, so an app missing from that
            // scan yields null even when the stop succeeds.
            final AppInfo info = applications.get(name);
            try {
                // Manager stop with a 10-second read timeout; executeUrl raises Tomcat's reply as
                // the message when it does not start with "OK - ".
                executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/stop?path=/" + name, timeoutSeconds * 1000, dt);
                if (info != null) info.status = AppInfo.Status.stopped;
                log.info("Finished stopApplication " + name);
                return info;
            } catch (final ApplicationException e) {
                // Tomcat replies "No context exists" when it has no such context. That counts as
                // already stopped, and info is returned without changing its status.
                if (e.getMessage().contains("No context exists")) {
                    // If tomcat has been restarted more recently that when the application was installed,
                    // then the config file will be missing
                    return info;
                } else {
                    throw e;
                }

            } catch (final SocketTimeoutException e) {
                // A read timeout becomes an ApplicationException telling the client to remove the
                // app completely.
                throw new ApplicationException("The application " + name + " did not shut down after " + timeoutSeconds + " seconds. You will have to remove it completely to stop it.");
            } finally {
                setStatus(null);
            }
        }
    }

    public boolean undeployApplication(
            final String applicationName,
            final boolean restartWebServer,
            final Map<String, String> redirects
    ) throws RemoteException, TomcatStoppedException {
        waitForInitToFinish();
        log.info("User called undeployApplication for application " + applicationName + " with daemon version " + version);

        boolean didStopWebServer = false;

        try (DebugTimer dt = new DebugTimer("Undeploy application called from RMI client")) {

            boolean result;
            // Web server configs are parsed and the undeploy runs under clientLock; the web server
            // restart happens after the lock is released.
            synchronized (clientLock) {
                List<WebConfig> webConfigs = getWebConfigs();
                for (WebConfig webConfig : webConfigs) {
                    parseWebServerConfig(webConfig, applicationName);
                }
                // permanentlyRemove true lets the shared forwarding setup be removed when no
                // non-built-in app remains.
                result = _undeployApplication(webConfigs, applicationName, true, redirects, dt);
            }
            if (restartWebServer) {
                // A failed restart is logged and ignored; the return value still tells whether any
                // of the non-built-in apps remain.
                try {
                    restartWebServer();
                    didStopWebServer = false;
                } catch (ApplicationException e) {
                    log.info("Could not restart web server. This is not important");
                }
            }
            log.info("Finished undeployApplication " + applicationName);
            return result;
        } finally {
            if (didStopWebServer) delayedStartWebServerCheck();
        }
    }

    /**
     * Returns true if no more 360Works applications remain installed after undeploying.
     */
    private boolean _undeployApplication(
            final List<WebConfig>webConfigs,
            final String name,
            final boolean permanentlyRemove,
            final Map<String,String> redirects,
            final DebugTimer dt
    ) throws TomcatStoppedException {
        // Tries the manager's undeploy first, then checks on disk that the exploded directory, the
        // WAR and the context file are gone. If not, it stops Tomcat, deletes them itself within
        // their parent directories and starts Tomcat again. Afterwards it rescans and rewrites the
        // forwarding setup, and the result is true when no non-built-in app remains.
        setStatus("Undeploying application " + name);
        log.info("Waiting for clientLock to become available...");
        // Empty block that waits until clientLock is free. Both callers in this class already hold
        // it, and a reentrant monitor does not block them.
        synchronized (clientLock) {
            // only waits until the lock is free
        }
        try {
            final File localhostConf = new File(applicationsDir, "conf/Catalina/localhost");
            final File contextFile = new File(applicationsDir, "conf/Catalina/localhost/" + name + ".xml");
            final File webapps = new File(applicationsDir, "webapps");
            final File classDir = new File(webapps, name);
            final File warFile = new File(webapps, name + ".war");

            boolean didUndeploySuccessfully;

            try {
                // Manager undeploy with a 30-second read timeout; on success the app is removed
                // from the current map at once.
                executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/undeploy?path=/" + name, 30*1000, dt);
                applications.remove(name);

                // make sure they are gone
                if (classDir.exists() || warFile.exists()) {
                    if (classDir.exists()) log.info("Class directory at " + classDir + " was not removed by undeploy command");
                    if (warFile.exists()) log.info("WAR file at " + warFile + " was not removed by undeploy command");

                    didUndeploySuccessfully = false;

                } else if (contextFile.exists()){
                    log.info("Context.xml file was left over at " + contextFile.getAbsolutePath() + "; will attempt to remove");
                    didUndeploySuccessfully = isWithin(localhostConf, contextFile) && contextFile.delete();
                } else {
                    didUndeploySuccessfully = true;
                }

            } catch (Exception e) {
                // executeUrl puts Tomcat's reply in the message, so a missing context counts as
                // already undeployed; any other failure leads to the manual removal.
                if (e.getMessage().contains("No context exists for path")) {
                    // this could happen if stopApplication was called right before, and then Tomcat was most recently shut down.
                    // in this case, there is no more context.xml file, so it would not have been able to undeploy.
                    didUndeploySuccessfully = true;
                } else {
                    log.log(Level.INFO, "Error while trying to undeploy using manager; will shut down Tomcat to undeploy", e);
                    didUndeploySuccessfully = false;
                }
            }

            // If the manager could not undeploy cleanly, shut down Tomcat, delete the files manually,
            // and start Tomcat again.
            try {
                if (didUndeploySuccessfully) {
                    log.info("Undeploying via the manager HTTP interface worked");
                } else {
                    log.info("Undeploying via the manager HTTP interface did not work; will stop Tomcat and manually delete the files");

                    // Manual removal. Each delete runs only when isWithin confirms the path lies
                    // strictly below its parent directory; for example a name of ".." makes
                    // classDir the base directory itself, which isWithin rejects.
                    stopTomcat(applicationsDir, dt);

                    if (isWithin(webapps, classDir)) {
                        try {
                            IOUtils.deleteRecursive(classDir);
                        } catch (final IOException e) {
                            log.log(Level.WARNING, "Could not delete " + classDir + " even with Tomcat shut down", e);
                        }
                    } else {
                        log.warning("Not deleting " + classDir + " because it is not inside " + webapps);
                    }
                    if (isWithin(webapps, warFile)) {
                        try{
                            IOUtils.deleteRecursive(warFile);
                        } catch (final IOException e) {
                            log.log(Level.WARNING, "Could not delete " + warFile + " even with Tomcat shut down", e);
                        }
                    } else {
                        log.warning("Not deleting " + warFile + " because it is not inside " + webapps);
                    }
                    if (isWithin(localhostConf, contextFile)) {
                        try {
                            IOUtils.deleteRecursive(contextFile);
                        } catch (final IOException e) {
                            log.log(Level.WARNING, "Could not delete " + contextFile + " even with Tomcat shut down", e);
                        }
                    } else {
                        log.warning("Not deleting " + contextFile + " because it is not inside " + localhostConf);
                    }

                    log.info("Files have been deleted; starting Tomcat back up");
                    // Tomcat is started again only on the manual path, since the manager path
                    // never stopped it.
                    startTomcat(applicationsDir, dt);
                }
                // The rescan rebuilds the applications map, which the count of remaining apps
                // below depends on.
                scanApplications(false, null, dt); // now that the undeploy is complete
            } catch (ApplicationException e) {
                // ApplicationException from the restart or the rescan is logged, and the method
                // still updates the forwarding setup.
                log.log(Level.SEVERE, "Error while trying to undeploy application. We will ignore this error, but" +
                        " we should really shut down Tomcat and remove the application.", e);
            }


            // determine whether to remove mappings from the web server configuration file.
            // If there are no more of our apps and permanently remove is true,
            // we can delete the mappings from the server.
            final HashSet<String> ourApps = new HashSet<>(applications.keySet());
            // The remaining set is the current map's names minus the built-in manager apps.
            ourApps.removeAll(builtInApps);
            log.info("After undeploying, remaining 360Works applications are: " + ourApps);
            boolean zeroApps = ourApps.size() == 0;   // returned to the caller
            // keep updating the mod_proxy files, even when only cleaning up the Daemon.

            try {
                // doOtherAppsExist stays true unless permanentlyRemove is set and nothing remains.
                // installWar's fallback passes false, so the shared setup is kept while the app is
                // installed again.
                final boolean doOtherAppsExist = !(permanentlyRemove && zeroApps);
                for (WebConfig webConfig : webConfigs) {
                    // Mapping removal errors are logged as harmless and do not change the return
                    // value.
                    writeModProxy(false, name, webConfig, doOtherAppsExist, redirects);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to remove application mapping from mod_proxy file. This is not that harmful.", e);
            }

            return zeroApps;

        } finally {
            setStatus(null);
        }
    }

    /**
     * Returns true if target resolves to a location strictly below baseDir.
     */
    private static boolean isWithin(final File baseDir, final File target) {
        // Canonical paths resolve ".." and symbolic links before the prefix test. Path.startsWith
        // compares whole name elements, so /a/webapps2 is not within /a/webapps. A target equal to
        // the base is rejected, and a resolution error returns false.
        try {
            final java.nio.file.Path base = baseDir.getCanonicalFile().toPath();
            final java.nio.file.Path path = target.getCanonicalFile().toPath();
            return path.startsWith(base) && !path.equals(base);
        } catch (final IOException e) {
            log.log(Level.WARNING, "Could not resolve " + target + " relative to " + baseDir, e);
            return false;
        }
    }

    private void executeUrl(String urlString, final int timeoutMilliseconds, DebugTimer dt) throws ApplicationException, SocketTimeoutException {
        // Makes sure the Authenticator is installed before the request, so the manager's
        // authentication challenge can be answered.
        readPassword(dt);
        try {
            final URL url = new URL(urlString);
            log.info("Executing URL: " + url);
            final URLConnection connection = url.openConnection();
            // Sets the read timeout alone; the connect timeout stays at the URLConnection default.
            connection.setReadTimeout(timeoutMilliseconds);
            final InputStream stream = connection.getInputStream();
            try {
                final String result = IOUtils.inputStreamAsString(stream);
                // A reply that does not start with "OK - " becomes the exception message in full;
                // callers search that text for phrases such as "No context exists".
                if (!result.startsWith("OK - ")) {
                    throw new ApplicationException(result);
                }
            } finally {
                stream.close();
            }
        } catch (final SocketTimeoutException e) {
            throw e;
        } catch (final IOException e) {
            throw new ApplicationException("Could not execute URL " + urlString, e);
        }
    }

    private void setupRmi() {
        try {
            String hostnamePropertyKey = "java.rmi.server.hostname";

            // Stubs handed to clients carry this host name, so clients connect back to the
            // loopback address.
            System.setProperty(hostnamePropertyKey, "127.0.0.1");

            log.info(hostnamePropertyKey + " is set to " + System.getProperty(hostnamePropertyKey));
            Logger.getLogger("sun.rmi.server.call").setLevel(Level.FINE);

            final String RMI_NAME = "com.nortetix.servlet.admin.RemoteDaemon";
            final int RMI_PORT = 43734;
            // Creates a registry inside this JVM on a fixed port, also bound to loopback. If the
            // port is taken or binding fails, the exception is logged and the daemon runs Tomcat
            // without remote control.
            Registry registry = LocateRegistry.createRegistry(RMI_PORT, null,
                    port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress()));
            registry.bind(RMI_NAME, this);

            log.log(Level.INFO, "Bound " + RMI_NAME + " to port " + RMI_PORT + "; RemoteDaemon is ready to receive requests.");

        } catch (final Exception e) {
            // binding to the server is critical, but it may not work in some situations.
            // we still probably want to set up tomcat applications.
            log.log(Level.SEVERE, "Could not enable RMI for management. Tomcat applications will be started, but cannot be started or stopped using the admin panel.", e);
        }
    }

    private void startTomcat(final File baseDir, DebugTimer dt) throws ApplicationException {
        setStatus("Starting Tomcat application server");
        log.info("Starting Tomcat at " + baseDir);
        // A base directory that lacks server.xml or the catalina script is first rebuilt from
        // apacheTomcatDir, so scanTomcatDirs must have run before this.
        final File serverXml = new File(baseDir, "conf/server.xml");
        final File catalinaScript = new File(baseDir, Platform.isMac() || Platform.isLin() ? "bin/catalina.sh" : "bin/catalina.bat");
        if (!serverXml.exists() || !catalinaScript.exists()) {
            // The base dir is incomplete, so Tomcat cannot be launched from it; rebuild it in place first.
            log.warning("Tomcat base directory " + baseDir + " is incomplete (server.xml exists: " + serverXml.exists()
                    + ", catalina script exists: " + catalinaScript.exists() + "); rebuilding it before startup.");
            if (apacheTomcatDir == null) {
                throw new ApplicationException("Cannot start Tomcat: base directory " + baseDir
                        + " is incomplete and no Tomcat home directory is known to repair it from.");
            }
            try {
                setupApplicationsDirectory(baseDir, apacheTomcatDir, dt);
            } catch (IOException e) {
                throw new ApplicationException("Could not repair incomplete Tomcat base directory " + baseDir + ": " + e, e);
            }
        }
        String[] commands;

        dt.markTime("Checking for existence of JRE");
        dt.markTime("Starting tomcat using bin/catalina");

        // The command paths come from applicationsDir while the environment and working directory
        // use baseDir; callers in this class pass applicationsDir, so the two agree. The catalina
        // "run" mode keeps Tomcat in the foreground, so its output can be read here.
        if (jpdaDebug) {
            log.info("Starting tomcat in debug mode");
            commands = new String[] {
                    new File(applicationsDir.getAbsolutePath(), Platform.isMac() || Platform.isLin() ? "bin/catalina.sh" : "bin/catalina.bat").getAbsolutePath(),
                    "jpda",
                    "run"
            };
        } else {
            log.info("Starting tomcat in run mode");
            commands = new String[] {
                    new File(applicationsDir.getAbsolutePath(), Platform.isMac() || Platform.isLin() ? "bin/catalina.sh" : "bin/catalina.bat").getAbsolutePath(),
                    "run"
            };
        }

        final ProcessBuilder builder = new ProcessBuilder();
        // Sets CATALINA_HOME, CATALINA_BASE and either JAVA_HOME or JRE_HOME for the child
        // process.
        setTomcatEnvVars(builder.environment(), baseDir, null);
        builder.command(commands);
        builder.directory(new File(baseDir, "bin"));
        // merge stderr into stdout so that a failed start up at least captures the lines with the error in it.
        builder.redirectErrorStream(true);

        //        ----------------------------------------- PROCESS STARTUP; with read ----------------------------------------------
        final java.lang.Process tomcatProcess;
        final InputStream in;
        String startupMessage;
        boolean didStartSuccessfully;

        // Reads the merged output until the text "Server startup in" appears. Searching the
        // accumulated text also finds the marker when it is split across two reads. The loop ends
        // on that text or at end of stream, so if the process exits first the method fails with
        // the output collected so far.
        try {
            log.info("Starting Tomcat with command array: " + Arrays.asList(commands) + " and environment vars: " + builder.environment());
            tomcatProcess = builder.start();
            in = tomcatProcess.getInputStream();
            startupMessage = "";
            final byte[] buffer = new byte[8192];
            didStartSuccessfully = false;
            while (true) {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) break;
                final String s = new String(buffer, 0, bytesRead, UTF_8);
                log.log(Level.INFO, s);
                startupMessage += s;
                if (startupMessage.contains("Server startup in")) {
                    // Tomcat has started successfully, and is now running using the bin/catalina.sh or bin/catalina.bat "run" mode command.
                    didStartSuccessfully = true;
                    break;
                }
            }
        } catch (final Throwable e) {
            // Failures to launch the process or read its output are wrapped as
            // ApplicationException.
            throw new ApplicationException("Could not start Tomcat", e);
        }

        if (!didStartSuccessfully) {
            throw new ApplicationException("Could not start Tomcat successfully. Startup message: " + startupMessage);
        }

        // Keeps draining the process output after startup, because an unread pipe can fill up and
        // block the child. logOutput is false, so the chunks are discarded.
        final StreamReaderThread readerThread = new StreamReaderThread(in) {
            boolean logOutput = false;

            public void run() {
                super.run();
                log.info("Tomcat StreamReaderThread finished");
            }

            protected void receivedChunk(final byte[] buffer, final int readSize) throws UnsupportedEncodingException {
                if (logOutput) System.out.print(new String(buffer, 0, readSize, UTF_8));
            }
        };
        readerThread.start();
        //        ----------------------------------------- END PROCESS STARTUP ---------------------------------------------------------

        synchronized (clientLock) {
            // Published under clientLock so stopTomcat, which runs under the same lock, sees the
            // new process.
            runningTomcat = tomcatProcess;
        }

        log.info("Started Tomcat successfully at " + baseDir);

        // Watcher thread. When Tomcat exits it clears runningTomcat under clientLock and closes
        // the stream. While stopTomcat holds clientLock this clearing waits, so stopTomcat keeps a
        // non-null reference for as long as it runs.
        final Thread tomcatThread = new Thread("Tomcat thread") {
            @Override
            public void run() {
                try {
                    final int exitCode = tomcatProcess.waitFor();
                    synchronized (clientLock) {
                        runningTomcat = null;
                        in.close();
                        log.info("Tomcat process completed with exit code " + exitCode);
                    }
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "Interrupted while waiting for Tomcat process", e);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Error while closing input stream from process", e);
                }
            }
        };
        tomcatThread.start();
    }

    @Override
    public void stopTomcat() throws RemoteException {
        waitForInitToFinish();
        String clientHost;
        try {
            // getClientHost fails when the method is not called through RMI, so the host is logged
            // as <unknown>.
            clientHost = getClientHost();
        } catch (final Exception e) {
            clientHost = "<unknown>";
        }
        log.info("stopTomcat() called from RMI client " + clientHost);
        try (DebugTimer dt = new DebugTimer("Stopping tomcat from RMI client")) {
            // The boolean result of the internal stop is not passed back to the client.
            stopTomcat(applicationsDir, dt);
        }
    }

    @Override
    public void startTomcat() throws RemoteException, ApplicationException {
        waitForInitToFinish();
        String clientHost;
        try {
            clientHost = getClientHost();
        } catch (final Exception e) {
            clientHost = "<unknown>";
        }
        log.info("startTomcat() called from RMI client " + clientHost);
        try (DebugTimer dt = new DebugTimer("Starting tomcat from RMI client")) {
            startTomcat(applicationsDir, dt);
        } catch (ApplicationException e) {
            log.log(Level.SEVERE, "Could not start Tomcat", e);
            // The cause is logged here, and the client receives a new exception that carries its
            // message.
            throw new ApplicationException("Could not start Tomcat because of an error: " + e.getMessage());
        }
    }

    private boolean stopTomcat(final File baseDir, DebugTimer dt) {
        // Three escalating steps under clientLock: run "catalina stop", wait up to 20 seconds for
        // the child process and destroy it if needed, then kill java processes that
        // ProcessUtils.findPids matches against baseDir until none are found or 40 seconds pass.
        // Returns true when the last lookup found nothing or the first lookup failed.
        log.info("Stopping Tomcat at " + baseDir);
        log.info("Wating for clientLock...");
        dt.markTime("Waiting for clientLock");

        Collection<String> pids = null;

        synchronized (clientLock) {
            setStatus("Stopping Tomcat application server");
            dt.markTime("Stopping using bin/catalina");
            final File binDir = new File(baseDir, "bin");
            final File catalinaScript;
            if (Platform.isMac() || Platform.isLin()) {
                catalinaScript = new File(binDir, "catalina.sh");
            } else {
                catalinaScript = new File(binDir, "catalina.bat");
            }

            // The graceful stop is skipped when the base directory has no catalina script.
            if (catalinaScript.exists()) {
                log.info("Using stop command");
                final String[] commands = new String[]{
                        catalinaScript.getAbsolutePath(),
                        "stop"};

                final ProcessBuilder builder = new ProcessBuilder();
                builder.directory(binDir);
                builder.redirectErrorStream(true);
                setTomcatEnvVars(builder.environment(), baseDir, null);
                builder.command(commands);

                try {
                    log.info("Stopping Tomcat with commands: '" + Arrays.asList(commands) + "' and environment vars: " + builder.environment());
                    final java.lang.Process stopProcess = builder.start();
                    // Output is read to end of stream before waitFor, so a stop script with a lot
                    // of output cannot block on a full pipe.
                    final String stopResult = IOUtils.inputStreamAsString(stopProcess.getInputStream());

                    final int exitStatus = stopProcess.waitFor();
                    // A refused connection in the output means Tomcat was not running; other
                    // output is logged.
                    if (exitStatus == 0 && stopResult.length() == 0) {
                        log.info("Tomcat was stopped normally, and did not return any output");
                    } else {
                        if (stopResult.contains("Connection refused")) {
                            log.info("Received a connection refused message while trying to stop Tomcat - that means it wasn't running to start with.");
                        } else {
                            log.info("Tomcat stop result: " + stopResult);
                        }
                    }
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "We were interrupted while waiting for Tomcat to shut down; we will do a hard kill on the process instead.", e);
                } catch (IOException e) {
                    log.log(Level.WARNING, "An IOException occurred while attempting to shut Tomcat down gracefully; we will do a hard kill on the process instead.", e);
                }
            }

            // Next, if we have a reference to the Tomcat process, we wait to see if that exits. If it doesn't
            // exit within a certain number of seconds, we kill the process.
            if (runningTomcat != null) {
                // runningTomcat is set only for a Tomcat that this daemon started; a process
                // started elsewhere is left to the pid step below.
                dt.markTime("Waiting for tomcat to stop");
                try {
                    final int timeout = 20;
                    if (runningTomcat.waitFor(timeout, TimeUnit.SECONDS)) {
                        log.info("Tomcat process was ended gracefully, exitValue " + runningTomcat.exitValue());
                    } else {
                        throw new Exception("Tomcat did not stop after " + timeout + " seconds");
                    }
                } catch (final Exception e) {
                    log.log(Level.WARNING, "Tomcat process did not end gracefully; will attempt to destroy the process that we created", e);
                    // destroy sends the kill request. The helper thread then waits for the exit
                    // plus two seconds, and the join caps that at 30 seconds.
                    runningTomcat.destroy();

                    log.info("Kill signal sent to Tomcat process; waiting for result");
                    final Thread endTomcatProcess = new Thread("End 360Works Tomcat process") {
                        public void run() {
                            try {
                                runningTomcat.waitFor();

                                log.info("Running tomcat has exited normally, waiting 2 seconds for cleanup");
                                Thread.sleep(2000);

                            } catch (InterruptedException e1) {
                                log.log(Level.WARNING, "Interrupted while waiting for Tomcat to shut down", e1);
                            }
                        }
                    };
                    endTomcatProcess.start();
                    try {
                        endTomcatProcess.join(30000L);
                        if (endTomcatProcess.isAlive()) log.info("Tomcat did not exit cleanly after 30 seconds; will force-kill it");
                    } catch (InterruptedException e1) {
                        log.log(Level.WARNING, "Interrupted while waiting for Tomcat shutdown thread", e1);
                    }
                }
            }

            // Get the list of pids, to make sure that it really is shut down.
            dt.markTime("Checking process ID to make sure that Tomcat is really stopped");
            // Example timing: the first pass sends a plain kill and sleeps 10 s, later passes send
            // kill -9 and sleep 1 s, until no pid is found or 40 s have passed from this point. On
            // Windows, taskkill /f is used on every pass.
            final short secondsToTry = 40;
            final long tryUntil = System.currentTimeMillis() + (secondsToTry * 1000);
            try {
                boolean hardKill = false;
                while (true) {
                    // clear this thread's interrupt flag before running shell commands
                    Thread.interrupted();
                    pids = ProcessUtils.findPids("java", baseDir.getAbsolutePath());
                    if (pids.size() == 0) break;
                    if (System.currentTimeMillis() > tryUntil) {
                        log.warning("Not able to stop Tomcat " + secondsToTry + " seconds after hard-kill request.");
                        break;
                    }

                    try {
                        log.info("Tomcat process is still running with pid " + pids + "; executing a " + (hardKill ? "hard" : "soft") + " kill command to end the process.");
                        dt.markTime("Tomcat is still running; using a kill command to try to stop it");
                        for (String pid : pids) {
                            try {
                                final String killResult;
                                if (Platform.isMac() || Platform.isLin()) {
                                    final String[] killCommand;
                                    if (hardKill) {
                                        killCommand = new String[]{"kill", "-9", pid};
                                    } else {
                                        killCommand = new String[]{"kill", pid};
                                    }
                                    killResult = new String(ProcessUtils.doShellCommand(killCommand, null, null), UTF_8);
                                } else {
                                    killResult = new String(ProcessUtils.doShellCommand(new String[]{"taskkill", "/pid", pid, "/f"}, null, null), UTF_8);
                                }
                                if (killResult.length() > 0) {
                                    log.info("Kill result for pid " + pid + ": " + killResult);
                                } else {
                                    log.log(Level.WARNING, "Result of attempting to kill pid " + pid + ": " + killResult);
                                }
                            } catch (ProcessExecutionException e) {
                                log.log(Level.WARNING, "Could not kill tomcat pid " + pid, e);
                            }

                        }
                        // An exception here, such as an interrupt during the sleep, ends the loop
                        // and keeps the last pid list for the result.
                        Thread.sleep(hardKill ? 1000 : 10000);  // one second for a hard kill; 10 seconds for a soft kill.
                        hardKill = true;
                    } catch (final Exception e) {
                        log.log(Level.WARNING, "Attempt to hard-stop Tomcat failed", e);
                        break;
                    }
                }
            } catch (final Exception e) {
                log.log(Level.WARNING, "Could not get pid of running Tomcat process", e);
            }
        }

        // pids stays null when the first lookup threw, which counts as stopped.
        if (pids != null && pids.size() > 0){
            log.info("Unable to stop; Tomcat processes " + pids + " are still running. Returning.");
            return false;
        } else {
            log.info("Stopped successfully; returning");
            return true;
        }
    }

    private void setTomcatEnvVars(Map<String, String> map, File tomcatCustomBaseDir, @Nullable final File jreDir) {
        // apacheTomcatDir must already be set by scanTomcatDirs. Both callers pass a null jreDir,
        // so javaHome is the daemon's own java.home.
        map.put("CATALINA_HOME", apacheTomcatDir.getAbsolutePath());
        map.put("CATALINA_BASE", tomcatCustomBaseDir.getAbsolutePath());

        if (jreDir != null) {
            javaHome = jreDir.getAbsolutePath();
        } else {
            javaHome = System.getProperty("java.home");
        }

        // A path containing "jdk", such as /usr/lib/jvm/jdk-21, is passed as JAVA_HOME. Any other
        // path becomes JRE_HOME, and an inherited JAVA_HOME is removed so it cannot point the
        // catalina scripts at another runtime.
        if (javaHome.contains("jdk")) {
            log.info("Setting JAVA_HOME to " + javaHome);
            map.put("JAVA_HOME", javaHome);
        } else {
            log.info("Setting JRE_HOME to " + javaHome);
            map.remove("JAVA_HOME");
            map.put("JRE_HOME", javaHome);
        }
    }

    private void waitForInitToFinish() throws RemoteException {
        log.info("Getting clientLock in waitForInitToFinish...");
        // Loops on hasFinishedInit under clientLock. run() holds the lock during startup, so
        // callers block on entry and then find the flag already set; an interrupt is turned into a
        // RemoteException for the client.
        synchronized (clientLock) {
            log.info("Got clientLock in waitForInitToFinish");
            while (!hasFinishedInit) {
                try {
                    clientLock.wait();
                } catch (InterruptedException e) {
                    throw new RemoteException(e.getLocalizedMessage(), e);
                }
            }
        }
    }

    public DaemonInfo getInfo() throws RemoteException {
        // currentStatus is copied under statusLock. The same DaemonInfo is returned each time, and
        // RMI sends a serialized copy to the client.
        synchronized (statusLock) {
            daemonInfo.currentStatus = currentStatus;
        }
        return daemonInfo;
    }

    /**
     * Synchronized on this object, which is a different monitor from clientLock; getApplications
     * uses the same one. It clears apacheTomcatDir and searches for a Tomcat home again,
     * downloading and unzipping one at most once per call.
     */
    synchronized void scanTomcatDirs() throws ApplicationException {
        log.info("Received command to scan Tomcat directories");

        try {
            // The base directory has to be usable before anything is searched or unzipped into it.
            IOUtils.ensureDirectoryIsReady(dir360Works);
        } catch (final IOException e) {
            throw new ApplicationException("Daemon cannot run because the directory at " + dir360Works + " is not accessible.", e);
        }

        apacheTomcatDir = null;

        boolean didDownload = false;
        do {
            log.info("Looking for existing Tomcat directory within " + dir360Works);
            log.info("All files in " + dir360Works + ": " + Arrays.toString(dir360Works.listFiles()));
            // TODO: Verify that this new filter version is correct for Linux/OSX
            File[] eachFile = dir360Works.listFiles((pathname) -> pathname.getName().startsWith("apache-tomcat-11")
                    && new File(pathname, "bin/catalina.sh").exists());
            log.info("Filtered files in " + dir360Works + ": " + Arrays.toString(eachFile));
            // A candidate is a child whose name starts with apache-tomcat-11 and that contains
            // bin/catalina.sh. With several matches the last one in listFiles order wins, and
            // listFiles does not promise any order. listFiles returns null when the directory
            // cannot be read.
            if (eachFile != null && eachFile.length > 0) apacheTomcatDir = eachFile[eachFile.length - 1];
            // No match: the first time, download the archive, unzip it into dir360Works and search
            // again; after a download, a second miss fails the scan.
            if (apacheTomcatDir == null) {
                if (didDownload) {
                    throw new ApplicationException("Download Apache Tomcat to " + dir360Works + " failed for an unknown reason.");
                } else {
                    // The download status is left in place and cleared by the caller's next
                    // setStatus call.
                    setStatus("Downloading Apache Tomcat 11.0.21...");
                    try {
                        URL downloadUrl = new URL("https://downloads.vendor.example/tomcat/apache-tomcat-11.0.21.zip");

                        ZipInputStream stream;
                        try {
                            stream = new ZipInputStream(new BufferedInputStream(downloadUrl.openStream()));
                        } catch (IOException e) {
                            throw new CouldNotDownloadTomcatException("Could not download Apache Tomcat from " + downloadUrl + "; installation cannot proceed.", e);
                        }
                        try {
                            IOUtils.unzipStream(stream, dir360Works);
                        } finally {
                            stream.close();
                        }
                        didDownload = true;
                    } catch (IOException e) {
                        throw new ApplicationException("An error occurred while trying to download and install Apache Tomcat: " + e.toString(), e);
                    }
                }
            }
        } while (apacheTomcatDir == null);

        // The base directory is created here so setupApplicationsDirectory can fill it.
        if (!applicationsDir.exists() && !applicationsDir.mkdirs()) {
            throw new ApplicationException("Could not create Applications directory at " + applicationsDir);
        }

        log.info("Scan completed; Apache tomcat directory is at " + apacheTomcatDir);
    }

    private void writeCustomJarsReadme(File customJars) {
        File readme = new File(customJars, "README.txt");
        // Written only when no README exists and the folder exists; a write failure is logged and
        // ignored.
        if (!readme.exists() && customJars.isDirectory()) {
            String text = "This folder is part of your 360Works installation. Do not delete it.\n" +
                    "\n" +
                    "Put .jar files here that the application needs to load, such as a JDBC driver for a database that\n" +
                    "360Works does not include a driver for. Restart the application afterwards to pick them up.\n" +
                    "\n" +
                    "Files here are added to the application's classpath. They are deliberately kept outside the web\n" +
                    "application itself, because the web application is deleted and recreated every time the software is\n" +
                    "updated. Anything placed inside the application's WEB-INF/lib folder is lost on the next update;\n" +
                    "anything placed here is not.\n" +
                    "\n" +
                    "Do not put 360Works' own .jar files here. Those ship inside the application and have to stay in step\n" +
                    "with the version you have installed; a copy left here can shadow the real one and cause odd failures.\n" +
                    "\n" +
                    "Deleting this folder will stop the application from starting.\n";

            try (Writer writer = new FileWriter(readme, UTF_8)) {
                writer.write(text);
            } catch (IOException e) {
                // non-fatal
                log.log(Level.WARNING, "Could not write " + readme + "; this is cosmetic and does not affect the installation", e);
            }
        }
    }

    private void setupApplicationsDirectory(final File tomcatBaseDir, final File tomcatHomeDir, DebugTimer dt) throws IOException, ApplicationException {
        // Builds the Tomcat base directory from the home directory: copies conf, creates the
        // working folders, writes server.xml, setenv, context descriptors and tomcat-users.xml
        // from class resources, copies the launcher scripts and finally reads the new manager
        // password. It runs on every startup, and readPassword and startTomcat call it when files
        // are missing, so its steps must cope with content that already exists.
        log.info("setupApplicationsDirectory was called with tomcatBaseDir " + tomcatBaseDir + " and tomcatHomeDir " + tomcatHomeDir);
        setStatus("Copying Tomcat config files to Applications directory");
        final File confSrcDir = new File(tomcatHomeDir, "conf");
        final File binSrc = new File(tomcatHomeDir, "bin");
        final File confDestDir = new File(tomcatBaseDir, "conf");
        final File webappsDestDir = new File(tomcatBaseDir, "webapps");
        final File binDest = new File(tomcatBaseDir, "bin");
        final File logs = new File(tomcatBaseDir, "logs");
        final File temp = new File(tomcatBaseDir, "temp");
        final File work = new File(tomcatBaseDir, "work");

        if (!binDest.exists() && !binDest.mkdir()) log.warning("Could not create bin directory at " + binDest);

        // Copies the home's stock conf into the base; server.xml and tomcat-users.xml are written
        // over afterwards from bundled resources.
        IOUtils.copyDirectory(confSrcDir, confDestDir);

        File catalinaProperties = new File(confDestDir, "catalina.properties");
        // we assume existence of catalina.properties
        FileWriter fw = new FileWriter(catalinaProperties, true);
        fw.append("java.awt.headless=true");
        if (Platform.isLin()) {
            fw.append("\n360directory=" + dir360Works.getAbsolutePath()+"\n");
        }
        fw.close();
        if (!logs.exists() && !logs.mkdir()) log.warning("Could not create logs directory at " + logs);
        if (!temp.exists() && !temp.mkdir()) log.warning("Could not create temp directory at " + temp);

        if (!webappsDestDir.exists() && !webappsDestDir.mkdir()) log.warning("Could not create webapps directory at " + webappsDestDir);

        if (!work.exists() && !work.mkdir()) log.warning("Could not create work directory at " + work);

        // New Directory for customJars 'CustomJars' outside servers dir
        File customJars = new File(dir360Works, CUSTOM_JARS_DIR_NAME);
        // An existing folder is kept; if it cannot be created, a severe log entry is written but
        // setup continues.
        if (!customJars.isDirectory() && !customJars.mkdirs()) {
            // The context descriptor for every application maps this folder onto WEB-INF/lib, so an application
            // will not start while it is missing.
            log.severe("Could not create the custom jars directory at " + customJars + ". "
                    + "Applications in " + tomcatBaseDir + " will fail to deploy until this directory exists, because their "
                    + "context descriptor maps it onto WEB-INF/lib. Create it by hand if this persists.");
        }
        writeCustomJarsReadme(customJars);

        final File catalinaConf = new File(confDestDir, "Catalina");
        final File localhostConf = new File(catalinaConf, "localhost");
        if (!localhostConf.exists() && !localhostConf.mkdirs()) log.warning("Could not create conf/Catalina/localhost directory at " + localhostConf);

        // chmod does nothing on Windows; permission failures only log a warning.
        try {
            chmod(customJars, "a+rX", true);
            chmod(webappsDestDir, "g+w", true);
            chmod(localhostConf, "g+w", false);
            chmod(logs, "g+w", true);
            chmod(temp, "a+rw", true);
            chmod(work, "a+rw", true);
        } catch (ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not set permissions on catalina directories. This usually only occurs during development", e);
        }

        // Placeholders in the bundled server.xml are replaced literally with the port numbers,
        // e.g. [TOMCAT_HTTP_PORT] becomes 42524.
        copyTextResourceNamed("server.xml", confDestDir,
                "[TOMCAT_HTTP_PORT]", String.valueOf(TOMCAT_HTTP_PORT),
                "[TOMCAT_AJP_PORT]", String.valueOf(TOMCAT_AJP_PORT),
                "[TOMCAT_STOP_PORT]", String.valueOf(TOMCAT_STOP_PORT));

        // We write out our own setenv files, and carry forward the memory settings
        // from any legacy Tomcat installation.
        File[] confFiles = new File[] {
                new File(binDest, "setenv.sh"),
                new File(binDest, "setenv.bat")
        };
        // A setenv file is written when it is missing or obsolete. A current one is kept, so edits
        // made to it survive reinstalls. Newly written files get the legacy memory settings
        // carried into them.
        for (File confFile : confFiles) {
            final boolean writeConfFile;
            if (confFile.exists()) {
                if (isConfFileObsolete(confFile)) {
                    log.info("Config file " + confFile + " exists, but it is obsolete. Will replace with a newer version.");
                    writeConfFile = true;
                } else {
                    log.info("Config file " + confFile + " exists, and is current. Will not overwrite.");
                    writeConfFile = false;
                }
            } else {
                log.info("Config file " + confFile + " does not exist; will copy.");
                writeConfFile = true;
            }

            if (writeConfFile) {
                copyResourceNamed(confFile.getName(), binDest);
                // Nothing to carry forward for a brand-new install: no legacy file, no legacy Tomcat.
                carryForwardLegacyMemorySettings(confFile);
            }
        }

          // The context descriptors for the manager apps point their [path] placeholder at the
          // home's webapps, so the base needs no copy of those apps.
          copyTextResourceNamed("manager.xml", localhostConf,
                "[path]", new File(tomcatHomeDir, "webapps/manager").getAbsolutePath());
        copyTextResourceNamed("host-manager.xml", localhostConf,
                "[path]", new File(tomcatHomeDir, "webapps/host-manager").getAbsolutePath());

        // A new random UUID becomes the manager password on every call; didReadPassword is reset
        // so the next readPassword installs an Authenticator with it.
        copyTextResourceNamed("tomcat-users.xml", confDestDir,
                "[password]", UUID.randomUUID().toString());
        didReadPassword = false;

        // Copies the launcher scripts for both platforms from the home bin into the base bin.
        IOUtils.copyFile(new File(binSrc, "catalina.sh"), new File(binDest, "catalina.sh"));
        IOUtils.copyFile(new File(binSrc, "catalina.bat"), new File(binDest, "catalina.bat"));

        IOUtils.copyFile(new File(binSrc, "startup.sh"), new File(binDest, "startup.sh"));
        IOUtils.copyFile(new File(binSrc, "startup.bat"), new File(binDest, "startup.bat"));
        IOUtils.copyFile(new File(binSrc, "shutdown.sh"), new File(binDest, "shutdown.sh"));
        IOUtils.copyFile(new File(binSrc, "shutdown.bat"), new File(binDest, "shutdown.bat"));
        IOUtils.copyFile(new File(binSrc, "setclasspath.sh"), new File(binDest, "setclasspath.sh"));
        IOUtils.copyFile(new File(binSrc, "setclasspath.bat"), new File(binDest, "setclasspath.bat"));

        try {
            chmod(binSrc, "a+x", true);
            chmod(binDest, "a+x", true);
        } catch (ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not set permissions on catalina bin directories. This usually only occurs during development", e);
        }

        // Reads back the password just written. readPassword itself calls this method when the
        // users file is missing, and the reset flag makes the nested call parse the new file.
        try {
            readPassword(dt);
        } catch (final ApplicationException e) {
            throw new ApplicationException("Unable to read password from tomcat-users.xml file, even though we just wrote it");
        }
    }

    /**
     * Reads the memory allocation of the legacy Tomcat 9 and enters the same settings into the newly
     * installed Tomcat config file.
     **/
    private void carryForwardLegacyMemorySettings(File newConfFile) {
        // The same legacy file is used for both setenv.sh and setenv.bat: setenv.bat on Windows
        // and setenv.sh elsewhere.
        final File legacyConfFile = findLegacyConfFile(Platform.isWin() ? "setenv.bat" : "setenv.sh");
        if (legacyConfFile == null) return; // First install ever on this machine; nothing to keep.

        try {
            // First the running process (most accurate when it exists), then the config files seen statically.
            final File legacyBase;
            // The running-process lookup uses the first legacy Linux directory, or the legacy
            // Applications folder on other platforms.
            if (Platform.isLin()) {
                legacyBase = new File(LEGACY_LINUX_TOMCAT_DIRS[0]);
            } else {
                legacyBase = new File(dir360Works, LEGACY_APP_DIR_NAME);
            }
            String legacyOpts = LegacyTomcatMemory.runningOptions(legacyBase);
            if (legacyOpts != null) {
                log.info("Read the memory settings from the running Tomcat 9 at " + legacyBase
                        + ". Its options are: " + legacyOpts);
            } else {
                // Fallback when no running legacy Tomcat gives options: on Linux
                // /etc/default/tomcat9 comes first in the list, followed by the legacy setenv
                // file.
                final List<File> configFiles = new ArrayList<>();
                if (Platform.isLin()) configFiles.add(new File("/etc/default/tomcat9"));
                configFiles.add(legacyConfFile);
                legacyOpts = LegacyTomcatMemory.configuredOptions(configFiles);
                if (legacyOpts == null) {
                    log.info("Tomcat 9 is not running and " + configFiles + " set no JAVA_OPTS or CATALINA_OPTS; nothing to carry forward.");
                    return;
                }
                log.info("Tomcat 9 is not running; read its memory settings from " + configFiles
                        + ". Its options would be: " + legacyOpts);
            }

            String updated = IOUtils.fileAsString(newConfFile);
            boolean changed = false;
            // Example: the new file holds -Xmx1024m and the legacy options give 2g. shippedValue
            // is then 1024m, and every "-Xmx1024m" in the text becomes "-Xmx2g". A flag is skipped
            // when the legacy options lack it, when the values already match, or when the new file
            // has no such flag.
            for (final String flag : new String[] {"-Xmx", "-Xss"}) {
                final String legacyValue = LegacyTomcatMemory.lastFlagValue(legacyOpts, flag);
                final String shippedValue = findJvmFlag(updated, flag);
                if (legacyValue == null) continue;
                if (legacyValue.equals(shippedValue)) continue;

                if (shippedValue == null) {
                    // The new file has no value for this flag to replace.
                    log.info("Not carrying " + flag + legacyValue + " forward, because the new file has no " + flag + " to replace.");
                    continue;
                }

                // String.replace changes every occurrence of flag plus value, not only the first
                // one that findJvmFlag found.
                updated = updated.replace(flag + shippedValue, flag + legacyValue);
                log.info("Carried the Tomcat 9 memory setting forward: " + flag + shippedValue + " -> " + flag + legacyValue);
                changed = true;
            }

            // The file is written only if a value changed; any exception leaves the newly copied
            // defaults in place.
            if (changed) {
                try (final Writer writer = new FileWriter(newConfFile, UTF_8)) {
                    writer.write(updated);
                }
                log.info("Updated " + newConfFile + " with the memory settings from the Tomcat 9 installation.");
            } else {
                log.info("Tomcat 9 memory settings match the defaults; left " + newConfFile + " as shipped.");
            }

        } catch (final Exception e) {
            log.log(Level.WARNING, "Could not carry memory settings forward from " + legacyConfFile
                    + ". The default allocation will be used; the setting can be re-applied in " + newConfFile, e);
        }
    }

    @Nullable
    private File findLegacyConfFile(String fileName) {
        // On Linux the legacy directories are tried in order and the first regular file wins;
        // elsewhere there is one candidate under dir360Works.
        if (Platform.isLin()) {
            for (final String eachDir : LEGACY_LINUX_TOMCAT_DIRS) {
                final File candidate = new File(eachDir, "bin/" + fileName);
                if (candidate.isFile()) return candidate;
            }
            return null;
        }
        final File candidate = new File(new File(dir360Works, LEGACY_APP_DIR_NAME), "bin/" + fileName);
        return candidate.isFile() ? candidate : null;
    }

    /** Returns the value following the first occurrence of the flag in the options, or null if it is not there. */
    @Nullable
    private String findJvmFlag(String options, String flag) {
        // The flag is quoted and followed by one or more non-space characters; e.g. "-Xms256m
        // -Xmx512m" with -Xmx gives 512m. A quote directly after the value is captured as part of
        // it.
        final Matcher matcher = Pattern.compile(Pattern.quote(flag) + "(\\S+)").matcher(options);
        return matcher.find() ? matcher.group(1) : null;
    }

    private boolean isConfFileObsolete(File confFile) {
        // The file counts as obsolete by default. The first line containing the marker decides: a
        // number at or above confVersion, such as "... version 10" against 10, marks it current.
        // Only IOException is caught, so a suffix that is not an integer throws
        // NumberFormatException to the caller.
        boolean result = true;

        // Read line by line until the line with the nortetix daemon version is found.
        try {
            final String searchString = "nortetix daemon version ";
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(confFile.toPath()), UTF_8))) {
                String eachLine;
                while ((eachLine = reader.readLine()) != null) {
                    final int mark = eachLine.indexOf(searchString);
                    if (mark >= 0) {
                        final String versionString = eachLine.substring(mark + searchString.length()).trim();
                        if (Integer.parseInt(versionString) >= confVersion) {
                            // we found a version that is greater than or equal to confVersion
                            result = false;
                            log.info("nortetix daemon version found is " + versionString + ", which is greater than or equal to confVersion " + confVersion + ". conf file is up to date.");
                        }
                        break;
                    }
                }
            }
        } catch (final IOException e) {
            log.log(Level.WARNING, "Could not determine whether config file is obsolete; will assume it is.", e);
        }

        if (result) {
            log.info("The config file at " + confFile + " is obsolete.");
        }
        return result;
    }

    private void setStatus(@Nullable final String newStatus) {
        // Logged before the lock is taken; null clears the status that getInfo reports.
        log.info(newStatus == null ? " Status was cleared" : newStatus);
        synchronized (statusLock) {
            currentStatus = newStatus;
        }
    }

    private void chmod(File whichFile, String mode, boolean recursive) throws ProcessExecutionException {
        // Runs /bin/chmod on macOS and Linux, with -R when recursive; nothing happens on Windows.
        // Exceptions other than ProcessExecutionException are wrapped unchecked.
        if (Platform.isMac() || Platform.isLin()) {
            try {
                String[] args;
                if (recursive) {
                    args = new String[]{"/bin/chmod", "-R", mode, whichFile.getAbsolutePath()};
                } else {
                    args = new String[]{"/bin/chmod", mode, whichFile.getAbsolutePath()};
                }
                ProcessUtils.doShellCommand(args, null, null);
            } catch (ProcessExecutionException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private File copyResourceNamed(String resource, File destination) throws IOException {
        log.info("Copying resource " + resource + " to " + destination);
        // Class.getResourceAsStream with a relative name resolves against this class's package.
        // The stream is checked before the destination is opened, so a missing resource leaves an
        // existing file untouched; a directory destination gets a file named after the resource.
        InputStream input = getClass().getResourceAsStream(resource);
        if (input == null) throw new FileNotFoundException("Could not locate resource " + resource);
        if (destination.isDirectory()) {
            String filename = new File(resource).getName();
            destination = new File(destination, filename);
        }

        FileOutputStream output = new FileOutputStream(destination);
        try {
            IOUtils.writeInputToOutput(input, output, 8192);
        } finally {
            input.close();
            output.close();
        }

        return destination;
    }

    private File copyTextResourceNamed(String resource, File destination, String... substitutions) throws IOException {
        // Substitutions are target/value pairs, applied in order as literal replacements of every
        // occurrence. An odd count fails with an index error after the output file has been
        // opened.
        if (destination.isDirectory()) {
            String filename = new File(resource).getName();
            destination = new File(destination, filename);
        }

        InputStream input = getClass().getResourceAsStream(resource);
        if (input == null) throw new FileNotFoundException("Could not locate resource " + resource);
        FileOutputStream output = new FileOutputStream(destination);

        try {
            // Read as UTF-8 and written back as UTF-8.
            String resourceContents = IOUtils.inputStreamAsString(input, "utf-8");
            for (int n = 0; n < substitutions.length; n += 2) {
                String target = substitutions[n];
                String value = substitutions[n + 1];
                // Even though server.xml is XML, we don't use the normal XML libraries to edit it.
                resourceContents = resourceContents.replace(target, value);
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(resourceContents.getBytes(UTF_8));
            IOUtils.writeInputToOutput(bais, output, 8192);
            bais.close();

        } finally {
            input.close();
            output.close();
        }

        return destination;
    }

    private void readPassword(DebugTimer dt) throws ApplicationException {
        // Cached by didReadPassword. The loop runs at most twice: a missing users file triggers a
        // rebuild of the base directory, and a users file without the manager user triggers a
        // stop, rebuild and start of Tomcat before one retry.
        if (!didReadPassword) {
            try {
                boolean didWritePassword = false;
                String managerPassword;
                do {

                    final File usersFile = new File(applicationsDir, "conf/tomcat-users.xml");
                    if (!usersFile.exists()) {
                        setupApplicationsDirectory(applicationsDir, apacheTomcatDir, dt);
                        if (!usersFile.exists()) {
                            throw new ApplicationException("There is no file at " + usersFile.getAbsolutePath() + "; this indicates that the application has not been installed yet.");
                        }
                    }

                    // External general and parameter entities and external DTD loading are turned
                    // off, so parsing reads the local file alone.
                    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // do not resolve external entities or DTDs
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    factory.setExpandEntityReferences(false);
                    Document doc = factory.newDocumentBuilder().parse(usersFile);
                    final NodeList users = doc.getElementsByTagName("user");
                    managerPassword = null;

                    for (int n = 0; n < users.getLength(); n++) {
                        final Element userElement = (Element) users.item(n);
                        // The username match ignores case. A matching user without a password
                        // attribute yields an empty string, not null, because DOM getAttribute
                        // returns "" for a missing attribute.
                        if ("360works".equalsIgnoreCase(userElement.getAttribute("username"))) {
                            managerPassword = userElement.getAttribute("password");
                            break;
                        }
                    }

                    if (managerPassword == null) {
                        if (!didWritePassword) {
                            // Stop Tomcat, write a password, and start it again.
                            log.info("There is no password set in the tomcat-users.xml file; stopping Tomcat to write one and then starting back up.");
                            stopTomcat(applicationsDir, dt);
                            setupApplicationsDirectory(applicationsDir, apacheTomcatDir, dt);
                            startTomcat(applicationsDir, dt);
                            didWritePassword = true;

                        } else {
                            // A second miss after rewriting the file ends the loop with an error,
                            // which the catch below wraps.
                            throw new IOException("Could not locate password for 360works username");
                        }
                    }

                } while (managerPassword == null);

                final char[] pwChars = managerPassword.toCharArray();
                // Installs a JVM-wide default Authenticator and replaces any earlier one. It
                // answers only requests to the host "localhost" on the Tomcat HTTP port, which
                // matches the manager URLs built in this class, and returns null for anything
                // else.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestingPort() != TOMCAT_HTTP_PORT || !"localhost".equalsIgnoreCase(getRequestingHost())) return null;
                        return new PasswordAuthentication("360works", pwChars);
                    }
                    protected URL getRequestingURL() { return null; }
                    protected RequestorType getRequestorType() { return RequestorType.SERVER; }
                });
                didReadPassword = true;
            } catch (final Exception e) {
                // Any failure, including one in the nested setup, is wrapped as
                // ApplicationException while didReadPassword stays false, so the next call tries
                // again.
                throw new ApplicationException("Unable to read tomcat-users.xml file: " + e.getMessage(), e);
            }
        }
    }


    public Map<String, AppInfo> getApplications(final boolean testRunning) throws ApplicationException, RemoteException, TomcatStoppedException {
        log.info("List of Tomcat names was requested");
        waitForInitToFinish();
        // Synchronizing on this object shares the monitor with scanTomcatDirs, which
        // scanApplications calls. RMI sends the returned map to the client as a serialized copy.
        synchronized (this) {
            try (DebugTimer dt = new DebugTimer("getApplications called from RMI client")) {
                scanApplications(testRunning, null, dt);
                log.info("Finished getApplications");
                return applications;
            } catch (ApplicationException e) {
                log.log(Level.SEVERE, "Could not get list of applications", e);
                throw new ApplicationException("Could not get list of applications because of an error: " + e.toString(), e);
            } finally {
                log.info("Finished getting application list");
            }
        }
    }

    @Override
    public void shutdown() throws RemoteException {
        log.info("Received command to shutdown; waiting for init to finish");
        // The call returns once doShutdown has set the flags; stopping Tomcat and exiting happen
        // afterwards on the thread inside run().
        waitForInitToFinish();
        log.info("Proceeding with shutdown");

        String clientHost;
        try {
            clientHost = getClientHost();
        } catch (final Exception e) {
            clientHost = "<unknown>";
        }
        log.info("Shutdown called from RMI client " + clientHost);
        doShutdown(true);
    }


    private void doShutdown(boolean exitJvm) {
        // The flag is set under the same lock that run() waits on before notifyAll, so the wake-up
        // cannot be missed.
        synchronized (loopLock) {
            this.exitJvm = exitJvm;
            keepLooping = false;
            loopLock.notifyAll();
        }
    }

    /**
     * Returns true if the FileMaker Server proxy configuration file has an uncommented line mentioning appName.
     */
    private boolean isURLMappedInWPE(final String appName) {
        // Reads the proxy config under FMDirectoryUtils.getFmsHome(): mod_proxy.conf on macOS and
        // uriworkermap.properties elsewhere. It looks for a line not starting with '#' that
        // contains appName as a substring, so "app" also matches a line for "apps". A missing file
        // or any read error yields false.
        try {

            File oldProxyDir = new File(FMDirectoryUtils.getFmsHome(), "Admin/admin-helper/WEB-INF/conf");
            File oldProxyFile;
            if (Platform.isMac()) {
                oldProxyFile = new File(oldProxyDir, "mod_proxy.conf");
            } else {
                oldProxyFile = new File(oldProxyDir, "uriworkermap.properties");
            }
            BufferedReader reader = new BufferedReader(new FileReader(oldProxyFile));
            try {
                String eachLine;
                while ((eachLine = reader.readLine()) != null) {
                    if (eachLine.contains(appName) && !eachLine.startsWith("#")) {
                        return true;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // we return false anyways if we get this exception
        }
        return false;
    }


    private
    class WebConfig {
        /**
         * Null on platforms other than macOS.
         */
        final File configFile;
        /**
         * Flags filled by parseWebServerConfig for the current app before writeModProxy reads
         * them.
         */
        boolean isAppMapped = false;
        boolean isModProxySupported = false;
        boolean isModProxyAJPSupported = false;
        boolean isModProxyHTTPSupported = false;

        WebConfig(File configFile) {
            this.configFile = configFile;
        }

        @Override
        public String toString() {
            return "WebConfig{" +
                    "configFile=" + configFile +
                    ", isAppMapped=" + isAppMapped +
                    '}';
        }
    }

    private
    void parseWebServerConfig(WebConfig webConfig, String appName) {
        // Apache: a mapping counts only when the start token line is directly followed by this
        // exact ProxyPass line and then the end token. The two lines read ahead are not checked
        // for module loads.
        if (isApache) {
            final String startToken = "#" + appName + " begin";
            final String endToken = "#" + appName + " end";
            final String modProxyLine = "ProxyPass /" + appName + " ajp://127.0.0.1:" + TOMCAT_AJP_PORT + "/" + appName + " retry=1";
            log.info("Found config file at " + webConfig +
                    "; scanning to see if mod_proxy / mod_proxy_ajp / mod_proxy_http are supported");

            try {
                final BufferedReader reader = new BufferedReader(new FileReader(webConfig.configFile));
                try {
                    String eachLine;
                    while ((eachLine = reader.readLine()) != null) {
                        if (startToken.equals(eachLine)) {
                            if (modProxyLine.equals(reader.readLine()) && endToken.equals(reader.readLine())) {
                                webConfig.isAppMapped = true;
                            }

                        }
                        // Module checks skip lines starting with '#'. "mod_proxy_ajp.so" does not
                        // contain "mod_proxy.so", so each module is detected on its own.
                        if (!eachLine.startsWith("#") && eachLine.contains("mod_proxy.so")) {
                            webConfig.isModProxySupported = true;
                        }
                        if (!eachLine.startsWith("#") && eachLine.contains("mod_proxy_ajp.so")) {
                            webConfig.isModProxyAJPSupported = true;
                        }
                        if (!eachLine.startsWith("#") && eachLine.contains("mod_proxy_http.so")) {
                            webConfig.isModProxyHTTPSupported = true;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                // we might get a file not found in here in some situations...
                log.log(Level.CONFIG, "Exception while trying to determine whether the URL is already mapped", e);
            }
        } else {
            // Off macOS: the app counts as mapped only if the IIS filter listing mentions the
            // proxy filter name and uriworkermap.properties has the exact block that
            // do_ISAPI_stuff writes, two mapping lines and an empty line between the tokens.
            boolean IsapiFilterExists = false;
            try {
                IsapiFilterExists = doesIsapiFilterExist(VDIR_NAME);
            } catch (CanceledException |
                    ProcessExecutionException |
                    IOException e) {
                // A failed listing is logged and treated as no filter.
                log.log(Level.SEVERE, "Could not check Web Server configuration: " + e.getMessage(), e);
            }
            if (IsapiFilterExists) {
                //there is an ISAPI Filter which may or may not be a 360works thing
                internalDir = new File(dir360Works, INTERNAL_DIR_NAME);
                File uriWorkerMapProperties = new File(internalDir, "uriworkermap.properties");
                final String startToken = "#BeginConfig " + appName;
                final String endToken = "#EndConfig " + appName;
                final String uriWorkerLine1 = "/" + appName + "=360works";
                final String uriWorkerLine2 = "/" + appName + "/*=360works";
                if (uriWorkerMapProperties.exists()) {
                    try {
                        final BufferedReader reader = new BufferedReader(new FileReader(uriWorkerMapProperties));
                        try {
                            String eachLine;
                            while ((eachLine = reader.readLine()) != null) {
                                if (startToken.equals(eachLine)) {
                                    if (uriWorkerLine1.equals(reader.readLine()) && uriWorkerLine2.equals(reader.readLine()) && "".equals(reader.readLine()) && endToken.equals(reader.readLine())) {
                                        webConfig.isAppMapped = true;
                                    }
                                }
                            }
                        } finally {
                            reader.close();
                        }
                    } catch (Exception e) {
                        log.log(Level.CONFIG, "Exception while trying to determine whether the URL is already mapped", e);
                    }
                }
            } else {
                // 360Works Isapi Filter does not exist
                webConfig.isAppMapped = false;
            }
        }
    }

    private boolean doesIsapiFilterExist(String filterName) throws CanceledException, ProcessExecutionException, IOException {
        byte[] isapiListing;
        // Lists the site's isapiFilters with appcmd on newer IIS, or the W3SVC/1 filters with
        // adsutil on older IIS, then checks the output text for the name. The bytes are decoded
        // with the platform charset.
        if (isWin7Kernel) {
            isapiListing = ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "list", "config", IIS_site_name, "-section:system.webServer/isapiFilters"}, null, null);
        } else {
            isapiListing = ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "enum", "W3SVC/1/Filters/"}, null, null);
        }
        String isapiListingStr = new String(isapiListing);
        return isapiListingStr.contains(filterName);
    }

    private
    void writeModProxy(
            boolean add,
            String appName,
            WebConfig webConfig,
            boolean doOtherAppsExist,
            Map<String, String> redirects
    ) throws IOException, ApplicationException, TomcatForwardingException {
        // Adds or removes the forwarding for one app. On macOS it edits the Apache config and
        // workers files and reloads httpd; on Linux it edits the nginx config when adding; on
        // Windows it writes URL rewrite or ISAPI settings, taking IIS configuration backups around
        // the change on newer IIS.
        log.info("WriteModProxy - add: " + add + "; appName: " + appName + "; doOtherAppsExist: " + doOtherAppsExist);
        if (add) {
            log.info("Adding URL mapping for application " + appName + " for config " + webConfig);
        } else {
            log.info("Removing URL mapping for application " + appName + " for config " + webConfig);
        }
        if (isApache) {
            final String startToken = "#" + appName + " begin";
            final String endToken = "#" + appName + " end";

            if (webConfig.configFile.exists()) {
                log.info("Customizing Apache config file at " + webConfig.configFile);
                File dir = webConfig.configFile.getParentFile();
                boolean modProxyAJPSupported = webConfig.isModProxyAJPSupported;
                boolean modProxyHTTPSupported = webConfig.isModProxyHTTPSupported;
                // Without mod_proxy_ajp or mod_proxy_http, forwarding falls back to mod_jk: a
                // JkMount block goes into the main config, the commented LoadModule jk line is
                // enabled, and a worker definition is added to workers.properties, whose
                // worker.list lines get the worker name appended.
                if (!modProxyAJPSupported && !modProxyHTTPSupported) {
                    final File apacheWorkersFile = new File(dir, "workers.properties");
                    if (apacheWorkersFile.exists()) {
                        log.info("Writing JkMount settings to " + apacheWorkersFile);
                        String linesToAdd = "JkMount /" + appName + "* 360Works";
                        final List<String> lineToReplace = Collections.singletonList("#LoadModule jk_module libexec/apache2/mod_jk.so");
                        final List<String> replaceWith = Collections.singletonList("LoadModule jk_module libexec/apache2/mod_jk.so");
                        backupFile(webConfig.configFile);
                        addSection(add, webConfig.configFile, startToken, endToken, Collections.singletonList(linesToAdd), lineToReplace, replaceWith, false);

                        File customizedWorkersFile = new File(dir, "workers_360works.properties");
                        // An existing workers_360works.properties is removed; if it cannot be
                        // deleted, the install stops with an IOException.
                        if (customizedWorkersFile.exists() && !customizedWorkersFile.delete()) {
                            throw new IOException("An existing file already exists at " + customizedWorkersFile + " and could not be removed. Installation cannot proceed.");
                        }

                        linesToAdd = "worker.360Works.port=" + TOMCAT_AJP_PORT + "\n" +
                                "worker.360Works.host=127.0.0.1\n" +
                                "worker.360Works.type=ajp13\n" +
                                "worker.360Works.lbfactor=100";
                        backupFile(apacheWorkersFile);
                        addSection(add, apacheWorkersFile, startToken, endToken, Collections.singletonList(linesToAdd), null, null, true);

                    } else {
                        log.warning("Could not enable proxying because modProxyAJP, modProxyHTTP are not enabled and workers.properties file does not exist.");
                    }

                } else {
                    final List<String> linesToAdd;
                    // AJP is preferred when both proxy modules are loaded; HTTP forwarding adds a
                    // matching ProxyPassReverse line. Redirect lines follow in the map's iteration
                    // order.
                    if (modProxyAJPSupported) {
                        linesToAdd = new LinkedList<>();
                        linesToAdd.add("ProxyPass /" + appName + " ajp://127.0.0.1:" + TOMCAT_AJP_PORT + "/" + appName + " retry=1 timeout=7200 flushpackets=on");
                    } else {
                        // HTTP forwarding
                        linesToAdd = new LinkedList<>();
                        linesToAdd.add("ProxyPass /" + appName + " http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + " retry=1 timeout=7200 flushpackets=on");
                        linesToAdd.add("ProxyPassReverse /" + appName + " http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + " retry=1 timeout=7200 flushpackets=on");
                    }
                    for (Map.Entry<String, String> entry : redirects.entrySet()) {
                        linesToAdd.add("Redirect " + entry.getKey() + " "  + entry.getValue());
                    }
                    backupFile(webConfig.configFile);
                    // addSection drops any earlier block between the tokens and, when adding,
                    // appends the new block at the end of the file.
                    addSection(add, webConfig.configFile, startToken, endToken, linesToAdd, null, null, false);
                }
            }

            // When adding, the exact old ProxyPass lines for this app in the proxy config under
            // the server home are turned into comments. Null tokens put addSection in pure
            // line-replacement mode.
            if (add) {
                // Comment out any old mappings for this app in the FileMaker Server proxy configuration
                File fmsHome = null;
                try {
                    fmsHome = FMDirectoryUtils.getFmsHome();
                } catch (FileNotFoundException e) {
                    // A missing server home only skips this cleanup.
                    log.log(Level.INFO, "FileMaker Server is not installed on this computer; will not try to remove old mappings.");
                }
                if (fmsHome != null) {
                    File oldProxyDir = new File(fmsHome, "Admin/admin-helper/WEB-INF/conf");
                    if (Platform.isMac()) {
                        File oldProxyFile = new File(oldProxyDir, "mod_proxy.conf");
                        if (oldProxyFile.exists()) {
                            String[] findLines = {
                                    "ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName + " flushpackets=on",
                                    "ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName + " flushpackets=on"
                            };
                            String[] replaceLines = {
                                    "#ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "#ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName + " flushpackets=on",
                                    "#ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "#ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName + " flushpackets=on"
                            };
                            backupFile(oldProxyFile);
                            addSection(false, oldProxyFile, null, null, null,
                                    Arrays.asList(findLines), Arrays.asList(replaceLines), false);
                        } else {
                            log.info("There is no FileMaker proxy configuration file at " + oldProxyFile);
                        }
                    } else {
                        File oldProxyFile = new File(oldProxyDir, "uriworkermap.properties");
                        if (oldProxyFile.exists()) {
                            final String[] findLines = {
                                    "/" + appName + "=jwpc",
                                    "/" + appName + "/*=jwpc",
                                    "/" + appName + "=cwpe",
                                    "/" + appName + "/*=cwpe",};
                            final String[] replaceLines = {
                                    "#/" + appName + "=jwpc",
                                    "#/" + appName + "/*=jwpc",
                                    "#/" + appName + "=cwpe",
                                    "#/" + appName + "/*=cwpe",};
                            backupFile(oldProxyFile);
                            addSection(false, oldProxyFile, null, null, null,
                                    Arrays.asList(findLines), Arrays.asList(replaceLines), false);
                        } else {
                            log.info("There is no FileMaker proxy configuration file at " + oldProxyFile);
                        }

                    }
                }
            }

            // change ownership of the directory, so no permission problems with restarting Apache, if run by another user.
            final String confDir = webConfig.configFile.getParentFile().getAbsolutePath();
            // Ownership of the config directory is handed to the fmserver account, then httpd is
            // reloaded through fmsadmin, with apachectl graceful as the fallback; these failures
            // only log warnings.
            try {
                ProcessUtils.doShellCommand(new String[] {
                        "/usr/sbin/chown",
                        "-R",
                        "fmserver",
                        confDir
                        }, null, null);
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not change ownership of directory at " + confDir + " to fmserver", e);
            }

            try {
                final String[] commands = {
                        "/usr/local/bin/fmsadmin", "restart", "httpserver", "--yes"
                };
                ProcessUtils.doShellCommand(commands, null, null);
                log.info("Reloaded Apache config via fmsadmin");
            } catch (Exception e1) {
                try {
                    final String[] commands = {
                            "/usr/sbin/apachectl", "graceful"
                    };
                    ProcessUtils.doShellCommand(commands, null, null);
                    log.info("Reloaded Apache config via apachectl graceful");
                } catch (Exception e2) {
                    log.log(Level.WARNING, "Could not reload Apache config after proxy update; new rules may not " +
                            "take effect until next restart", e2);
                }
            }
        } else if (Platform.isLin()) {
            // nginx: only additions are written. The file is rewritten only when
            // LocalTomcat.updateNginxConfigText returns different text, and the original is first
            // copied to a unique backup name.
            File nginxConf = new File(FMDirectoryUtils.getFmsHome(), "NginxServer/conf/fms_nginx.conf");
            if (add) {
                if (nginxConf.exists()) {
                    try {
                        String applicationPath = "/" + appName + "/";
                        String current = IOUtils.fileAsString(nginxConf);
                        String updated = LocalTomcat.updateNginxConfigText(current, applicationPath,
                                "http://127.0.0.1:" + TOMCAT_HTTP_PORT);
                        if (!updated.equals(current)) {
                            File backup = IOUtils.ensureUniqueFilename(nginxConf, false);
                            java.nio.file.Files.copy(nginxConf.toPath(), backup.toPath());
                            try (Writer writer = new FileWriter(nginxConf, UTF_8)) {
                                writer.write(updated);
                            }
                            log.info("Updated nginx config at " + nginxConf + " for " + appName);
                        } else {
                            log.info("nginx config already has location block for " + appName + "; no update needed");
                        }
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Could not update nginx config for " + appName, e);
                    }
                } else {
                    log.info("nginx config not found at " + nginxConf + "; skipping proxy configuration");
                }
            }
        }  else if (isWin7Kernel) {
            // make an iis7 backup
            addIIS7backup(add, "360Works pre-install backup");

            // Add or remove rules

            if (isURL_RewriteEnabled()) {
                // When the registry value shows URL rewriting installed, rules are added or
                // removed with appcmd; otherwise the ISAPI redirector is configured. addIIS7backup
                // does nothing when removing.
                if (add) {
                    addIssUrl_RewriteRule(appName, redirects);
                } else {
                    removeIssUrl_RewriteRule(appName, doOtherAppsExist);
                }

            } else {
                log.info("Assuming ISAPI Filters are enabled");
                do_ISAPI_stuff(add, doOtherAppsExist, appName, webConfig);
            }

            // make another backup, for reference

            addIIS7backup(add, "360Works post-install backup");
        } else {
            // Older IIS always uses the ISAPI redirector, through adsutil and the vbs admin
            // scripts.
            do_ISAPI_stuff(add, doOtherAppsExist, appName, webConfig);
        }
    }

    /**
     * copies originalFile to a unique filename and returns that file.
     */
    private File backupFile(final File originalFile) throws IOException {
        log.info("Backing up file at " + originalFile);
        // The unique name keeps earlier backups; callers ignore the returned file.
        File restoreFile = IOUtils.ensureUniqueFilename(originalFile, true);
        IOUtils.copyFile(originalFile, restoreFile);

        log.info("Successfully backed up file at " + originalFile + " to " + restoreFile);
        return restoreFile;
    }

    private void addIIS7backup(boolean add, String name) throws ApplicationException {
        // Only when adding: appcmd creates a named IIS configuration backup whose name ends in a
        // timestamp of the form yyyy.MM.dd-HH.mm.ss. A failed command aborts with
        // ApplicationException, while a cancel is only logged.
        if (add) {

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd'-'HH.mm.ss");
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "add", "backup", "\"" + name + " " + dateFormat.format(new Date()) + "\""}, null, null);
            } catch (ProcessExecutionException e) {
                String message = "Problem adding IIS7 backup";
                log.log(Level.SEVERE, message, e);
                throw new ApplicationException(message + ": " + e, e);

            } catch (CanceledException e) {
                log.log(Level.WARNING, "Interrupted while adding IIS7 backup"); // todo: Make a better error message
            }
        }
    }

    private void do_ISAPI_stuff(boolean add, boolean doOtherAppsExist, String appName, WebConfig webConfig) throws IOException, TomcatForwardingException, ApplicationException {
        // Writes the ISAPI redirector setup into internalDir. When adding, the DLL is copied only
        // when doOtherAppsExist is false, the redirector and worker properties are recreated only
        // if the app is not already mapped, and the app's own uriworkermap block is rewritten on
        // every call. When removing, the shared files are deleted only when doOtherAppsExist is
        // false.
        internalDir = new File(dir360Works, INTERNAL_DIR_NAME);
        logDir = new File(dir360Works, "Logs");
        final File isapiRedirectProperties = new File(internalDir, "isapi_redirect.properties");
        final File iisWorkersProperties = new File(internalDir, "workers.properties");
        final File uriWorkerMapProperties = new File(internalDir, "uriworkermap.properties");

        final String startToken = "#BeginConfig 360Works";
        final String endToken = "#EndConfig 360Works";

        if (add) {
            // copy isapi_redirect.dll to JakartaInternal/
            if (!doOtherAppsExist) {
                setStatus("Writing isapi_redirect.dll file");
                copyResourceNamed("isapi_redirect.dll", internalDir);
            }
            if (webConfig.isAppMapped) {
                log.info("webConfig.isAppMapped is true; not making any modifications");
            } else {
                setStatus("Adding IIS settings files");

                String linesToAdd[] = {
                        "extension_uri=/360proxy/isapi_redirect.dll",
                        "log_file=" + logDir.getAbsolutePath() + "\\isapi_redirect.log",
                        "log_level=info",
                        "worker_file=" + iisWorkersProperties.getAbsolutePath(),
                        "worker_mount_file=" + uriWorkerMapProperties.getAbsolutePath(),
                };
                // Deleting first makes addSection create the file holding just this block.
                isapiRedirectProperties.delete();
                addSection(true, isapiRedirectProperties, startToken, endToken, Arrays.asList(linesToAdd), null, null, false);

                linesToAdd = new String[]{
                        // make sure that the 360works worker is listed in workers.properties
                        "worker.list=360works",
                        "worker.360works.port=" + TOMCAT_AJP_PORT,
                        "worker.360works.host=127.0.0.1",
                        "worker.360works.type=ajp13",
                        "worker.360works.lbfactor=100"
                };
                iisWorkersProperties.delete();
                addSection(true, iisWorkersProperties, startToken, endToken, Arrays.asList(linesToAdd), null, null, false);
            }

            // Every time the installation is run, we really should re-write this for just this app
            String linesToAdd[] = new String[]{
                    "/" + appName + "=360works",
                    "/" + appName + "/*=360works",
                    ""
            };
            // The per-app block uses its own tokens, so other apps' blocks in the same file are
            // left alone.
            backupFile(uriWorkerMapProperties);
            addSection(true, uriWorkerMapProperties, "#BeginConfig " + appName, "#EndConfig " + appName, Arrays.asList(linesToAdd), null, null, false);

        } else {
            setStatus("removing URL mapping");
            if (!doOtherAppsExist) {
                setStatus("removing IIS settings files");
                isapiRedirectProperties.delete();
                iisWorkersProperties.delete();
                addSection(false, isapiRedirectProperties, startToken, endToken, null, null, null, false);
                addSection(false, iisWorkersProperties, startToken, endToken, null, null, null, false);
            }

            backupFile(uriWorkerMapProperties);
            addSection(false, uriWorkerMapProperties, "#BeginConfig " + appName, "#EndConfig " + appName, null, null, null, false);
        }
        log.log(Level.INFO, "onlyModifyMappings is " + doOtherAppsExist);
        // IIS-level filter and virtual directory registration runs only when doOtherAppsExist is
        // false. IO errors become unchecked, and a cancel is only logged.
        if (!doOtherAppsExist) {

            setStatus((add ? "Adding" : "Removing old") + " ISAPI redirector settings");
            try {
                if (isWin7Kernel) {
                    addIIS7_ISAPI_rules(add, VDIR_NAME);

                } else {
                    addIIS6_ISAPI_rules(add, VDIR_NAME);

                }
            } catch (ProcessExecutionException e) {
                String message = "Problem " + (add ? "adding" : "removing") + " ISAPI redirector";
                log.log(Level.SEVERE, message, e);
                throw new ApplicationException(message + ": " + e, e);
            } catch (IOException e) {
                log.log(Level.SEVERE, e.getLocalizedMessage(), e);
                throw new RuntimeException(e);
            } catch (CanceledException e) {
                log.log(Level.WARNING, "Interrupted while waiting to " + (add ? "add" : "remove") + "ISAPI redirector.");
            }
        }
    }

    private void addIIS6_ISAPI_rules(boolean add, String vdirName) throws IOException, ProcessExecutionException, CanceledException, TomcatForwardingException {
        // Fails with TomcatForwardingException unless the iisweb.vbs query lists the default site
        // name followed by " (".
        byte[] siteListing = ProcessUtils.doShellCommand(
                new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\system32\\iisweb.vbs", "/query"}, null, null);
        if (!new String(siteListing).contains(DEFAULT_SITE_NAME + " (")) {
            throw new TomcatForwardingException(DEFAULT_SITE_NAME + " does not exist.");
        }

        final String websiteFiltersBasePath = "W3SVC/1/Filters/";

        if (add) {
            // FilterLoadOrder is set to this filter name alone, then the filter node is created.
            // Failures in these first steps are only logged, so an existing filter does not stop
            // the remaining steps.
            try {
                // "adsutil" is one of a suite of command line tools for managing IIS.
                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + "FilterLoadOrder", vdirName}, null, null);
                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "create", websiteFiltersBasePath + vdirName, "IIsFilter"}, null, null);
            } catch (ProcessExecutionException e) {
                log.log(Level.WARNING, "problem adding ISAPI redirector", e);
            }

            try {
                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + vdirName + "/FilterPath", internalDir + "\\isapi_redirect.dll"}, null, null);
                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + vdirName + "/FilterDescription", "360Works proxy filter."}, null, null);
                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + vdirName + "/FilterFlags", "0"}, null, null);
            } catch (ProcessExecutionException e) {
                log.log(Level.SEVERE, "problem setting ISAPI redirector properties", e);
            }
        } else {
            try {
                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + "FilterLoadOrder", "\"\""}, null, null);
                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "delete", websiteFiltersBasePath + vdirName}, null, null);
            } catch (ProcessExecutionException e) {
                log.log(Level.SEVERE, "problem removing ISAPI redirector", e);
            }
        }

        // Registers or removes the DLL as a web service extension, and enables it when adding;
        // failures here propagate.
        ProcessUtils.doShellCommand(
                new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\system32\\iisext.vbs", add ? "/AddFile" : "/RmFile", internalDir + "\\isapi_redirect.dll", "1", "360works", "1", "360works"}, null, null);
        if (add) { // Make sure the dll is enabled for usability.
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\System32\\iisext.vbs", "/EnFile", internalDir + "\\isapi_redirect.dll"}, null, null);
        }

        try {
            if (add) {
                ProcessUtils.doShellCommand(new String[]{
                                WINDIR + "\\System32\\cscript.exe",
                                "//NOLOGO",
                                WINDIR + "\\System32\\iisvdir.vbs",
                                "/create",
                                DEFAULT_SITE_NAME,
                                vdirName,
                                internalDir.getAbsolutePath()
                        }, null, null);
            } else {
                ProcessUtils.doShellCommand(new String[]{
                                WINDIR + "\\System32\\cscript.exe",
                                "//NOLOGO",
                                WINDIR + "\\System32\\iisvdir.vbs",
                                "/delete",
                                DEFAULT_SITE_NAME + "/" + vdirName
                        }, null, null);
            }
        } catch (ProcessExecutionException e) {
            // An "already exists." message means the virtual directory is present and is
            // tolerated; other errors propagate.
            String message = e.getMessage();
            log.info("MESSAGE>" + message);
            if (message.contains("already exists.")) {
                log.log(Level.WARNING, "could not add duplicate vdir to " + DEFAULT_SITE_NAME + " virtual host.", e);
            } else {
                throw e;
            }
        }

        // AccessExecute lets the virtual directory run the DLL.
        if (add) {
            ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", "W3SVC/1/ROOT/" + VDIR_NAME + "/AccessExecute", "True"}, null, null);
        }

    }

    private void addIIS7_ISAPI_rules(boolean add, String vdirName) throws IOException, ProcessExecutionException, CanceledException, TomcatForwardingException  {
        log.info("checking for existence of the default web site");
        // The site name is searched in quotes in the appcmd site list, so the exact text in
        // IIS_site_name has to appear there.
        byte[] siteListing = ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "list", "site"}, null, null);
        if (!new String(siteListing).contains("\"" + IIS_site_name + "\"")) {
            throw new TomcatForwardingException(IIS_site_name + " does not exist.");
        }

        // Adding is skipped when the filter listing already contains the name. Otherwise the DLL
        // is added as a site filter and allowed in isapiCgiRestriction, and both changes are
        // committed to the apphost configuration.
        if (add) {
            // Attempt to load the ISAPI filter. First, ensure it is not already loaded; if it is, then we don't need to bother with anything.
            if (!doesIsapiFilterExist(vdirName)) {
                //  appcmd set config {app} /section:isapiFilters /+"[name='filter_1',path='c:\mydir\filter1.dll']"
                String isapiFilter = "/+[name='" + vdirName + "',path='" + internalDir + "\\isapi_redirect.dll']";
                ProcessUtils.doShellCommand(
                        new String[]{
                                WINDIR + "\\System32\\inetsrv\\appcmd",
                                "set",
                                "config",
                                IIS_site_name,
                                "/section:isapiFilters",
                                isapiFilter,
                                "/commit:apphost"
                        }, null, null);

                // ensure that the DLL is loaded into Cgi restrictions
                String isapiRestriction = "/+[path='" + internalDir + "\\isapi_redirect.dll',description='360proxy',allowed='True']";
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                                "/section:isapiCgiRestriction", isapiRestriction, "/commit:apphost"}, null, null);
            }
        } else {
            // Removal drops both entries again; the restriction entry is matched by the same path
            // and description that adding used.
            log.info("Removing ISAPI redirector module");
            // remove filter from list of loaded filters
            String isapiFilter = "/-[name='" + vdirName + "']";
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                            IIS_site_name, "/section:isapiFilters", isapiFilter, "/commit:apphost"}, null, null);

            // remove from list of allowed ISAPI's
            String isapiRestriction = "/-[path='" + internalDir + "\\isapi_redirect.dll',description='360proxy',allowed='True']";
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                            "/section:isapiCgiRestriction", isapiRestriction, "/commit:apphost"}, null, null);
        }




        try {
            log.info((add ? "add" : "remove") + " a vdir to the default web site to match the ISAPI redirector");
            if (add) {
                ProcessUtils.doShellCommand(new String[]{
                                WINDIR + "\\System32\\inetsrv\\appcmd",
                                "add",
                                "vdir",
                                "/app.name:" +  IIS_site_name + "/",
                                "/path:/" + vdirName,
                                "/physicalPath:" + internalDir
                        }, null, null);
            } else {
                ProcessUtils.doShellCommand(new String[]{
                                WINDIR + "\\System32\\inetsrv\\appcmd",
                                "delete",
                                "vdir",
                                "/vdir.name:" +  IIS_site_name + "/" + vdirName
                        },
                        null, null);
            }
        } catch (ProcessExecutionException e) {
            // A duplicate vdir is tolerated; other appcmd errors, including those from delete,
            // propagate.
            if (e.getMessage().contains("Failed to add duplicate collection element")) {
                log.warning("could not add duplicate vdir to " + IIS_site_name + " virtual host.");
            } else {
                throw e;
            }
        }
    }

    private void restartWebServer() throws ApplicationException {
        // Stops, then starts the web server. stopWebServer returns once port 80 refuses
        // connections and startWebServer once it accepts them, each within about 30 seconds.
        log.info("Restarting web server");
        if (isApache) {
            stopWebServer();
            startWebServer();
        } else {
            stopWebServer();
            startWebServer();
        }
    }

    private void startWebServer() throws ApplicationException {
        log.info("startWebServer. isMac " + Platform.isMac());
        int secondsToWait = 30;
        final long tryUntil = System.currentTimeMillis() + (secondsToWait * 1000);
        boolean didTryOnce = false;
        do {
            try {
                new Socket("127.0.0.1", 80).close();
                log.info("Web server is responding on port 80");
                // web server is running
                break;

            } catch (IOException e) {
                if (didTryOnce) {
                    if (System.currentTimeMillis() > tryUntil) {
                        final String msg = "Web server did not start after " + secondsToWait + " seconds; giving up.";
                        log.severe(msg);
                        throw new ApplicationException(msg);
                    } else {
                        log.info("Web server is not running yet; will wait one second and try to start it again. Error message: " + e.toString());
                    }

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e1) {
                        throw new ApplicationException("Daemon was interrupted while waiting for web server to start.");
                    }
                } else {
                    didTryOnce = true;
                    log.info("Web Server is not running yet on port 80; will start now.");
                }
            }


            // macOS tries fmsadmin at two locations, then serveradmin, then apachectl graceful.
            // The last failure becomes ApplicationException, while a cancel is logged and the loop
            // probes again.
            if (Platform.isMac()) {
                setStatus("Starting Apache web server");
                try {
                    log.info("Starting using FileMaker 13 apache");
                    try {
                        ProcessUtils.doShellCommand(new String[]{
                                "/usr/local/bin/fmsadmin",
                                "start",
                                "httpserver",
                                "--yes"
                        }, null, null);
                        log.info("Started Web Server using FMS 14 and later configuration");
                    } catch (Exception e1) {
                        try {
                            ProcessUtils.doShellCommand(new String[]{
                                    "/usr/bin/fmsadmin",
                                    "start",
                                    "httpserver",
                                    "--yes"
                            }, null, null);
                            log.info("Started Web Server using 13 FileMaker configuration");
                        } catch (Exception e2) {
                            log.info("FileMaker 13 apache did not work; trying with OS X Server Apache. Error message: " + e1.getMessage());
                            try {
                                ProcessUtils.doShellCommand(new String[]{"/Applications/Server.app/Contents/ServerRoot/usr/sbin/serveradmin", "start", "web"}, null, null);
                                log.info("Started Mac OS X Server Web Server");
                            } catch (Exception e3) {
                                log.info("OS X Server Apache did not work; trying with regular OS X Apache. Error message: " + e2.getMessage());
                                ProcessUtils.doShellCommand(new String[]{"/usr/sbin/apachectl", "graceful"}, null, null);
                                log.info("Started Apache Web Server");
                            }
                        }
                    }
                } catch (CanceledException e1) {
                    log.log(Level.WARNING, "Interrupted while waiting for web server to restart");

                } catch (Exception e1) {
                    throw new ApplicationException("Web Server could not be restarted. You will need to do this manually, or restart the computer.", e1);
                }
            } else if (Platform.isLin()) {
                // Linux tries fmsadmin under the server home, then /usr/bin/fmsadmin.
                setStatus("Starting nginx web server");
                try {
                    try {
                        ProcessUtils.doShellCommand(new String[] {
                                new File(FMDirectoryUtils.getFmsHome(), "Database Server/bin/fmsadmin").getPath(),
                                "start",
                                "httpserver",
                                "--yes"
                        }, null, null);
                        log.info("Started Web Server using FileMaker configuration");
                    } catch (Exception e1) {
                        ProcessUtils.doShellCommand(new String[] {
                                "/usr/bin/fmsadmin",
                                "start",
                                "httpserver",
                                "--yes"
                        }, null, null);
                        log.info("Started Web Server using FileMaker configuration (fallback path)");
                    }
                } catch (CanceledException e1) {
                    log.log(Level.WARNING, "Interrupted while waiting for web server to start");
                } catch (Exception e1) {
                    throw new ApplicationException("Web Server could not be started. You will need to do this manually, or restart the computer.", e1);
                }
            } else {
                // Windows tries fmsadmin.exe from the PATH, then iisreset /start.
                setStatus("Starting IIS web server");
                try {
                    ProcessUtils.doShellCommand(new String[]{"fmsadmin.exe", "start", "httpserver", "--yes"}, null, null);
                    log.info("Started Web Server using FileMaker configuration");
                } catch (Exception e1) {
                    log.info("fmsadmin did not work to start web server; will try with iisreset. Error message: " + e1.getMessage());
                    try {
                        ProcessUtils.doShellCommand(new String[]{"iisreset", "/start"}, null, null);
                        log.info("Started Web Server using iisreset");
                    } catch (CanceledException e2) {
                        log.log(Level.WARNING, "Interrupted while waiting for web server to start");
                    } catch (Exception e2) {
                        throw new ApplicationException("Web Server could not be started. You will need to do this manually, or restart the computer. Error: " + e2.getMessage(), e2);
                    }
                }
            }
        } while (true);
    }


    private void stopWebServer() throws ApplicationException {
        log.info("stopWebServer; isMac " + Platform.isMac());

        int secondsToWait = 30;
        // The 30-second deadline is fixed before the stop commands, so time spent in them counts
        // toward it.
        long tryUntil = System.currentTimeMillis() + (secondsToWait * 1000);
        // Same fallback chains as startWebServer, using stop commands and apachectl graceful-stop.
        if (Platform.isMac()) {
            setStatus("Stopping Apache web server");

            try {
                try {
                    ProcessUtils.doShellCommand(new String[] {
                            "/usr/local/bin/fmsadmin",
                            "stop",
                            "httpserver",
                            "--yes"
                    }, null, null);
                    log.info("Stopped Web Server using FileMaker configuration");
                } catch (Exception e1) {
                    try {
                        ProcessUtils.doShellCommand(new String[] {
                                "/usr/bin/fmsadmin",
                                "stop",
                                "httpserver",
                                "--yes"
                        }, null, null);
                        log.info("Stopped Web Server using FileMaker configuration");
                    } catch (Exception e2) {
                        log.info("Could not stop web server using fmsadmin, will try OS X Web Server command. Error message: " + e1.getMessage());
                        try {
                            ProcessUtils.doShellCommand(new String[] {
                                    "/Applications/Server.app/Contents/ServerRoot/usr/sbin/serveradmin",
                                    "stop",
                                    "web"
                            }, null, null);
                            log.info("Stopped Mac OS X Server Web Server");
                        } catch (Exception e3) {
                            log.info("Could not stop web server using OS X Server serveradmin command, will try with apachectl. Error message: " + e2.getMessage());
                            ProcessUtils.doShellCommand(new String[] { "/usr/sbin/apachectl", "graceful-stop"}, null, null);
                            log.info("Stopped Apache Web Server");
                        }
                    }
                }
            } catch (CanceledException e) {
                log.log(Level.WARNING, "Interrupted while waiting for web server to restart");
            }
             catch (Exception e) {
                 throw new ApplicationException("Web Server could not be restarted. You will need to do this manually, or restart the computer.", e);
             }

        } else if (Platform.isLin()) {
            setStatus("Stopping nginx web server");
            try {
                try {
                    ProcessUtils.doShellCommand(new String[] {
                            new File(FMDirectoryUtils.getFmsHome(), "Database Server/bin/fmsadmin").getPath(),
                            "stop",
                            "httpserver",
                            "--yes"
                    }, null, null);
                    log.info("Stopped Web Server using FileMaker configuration");
                } catch (Exception e1) {
                    ProcessUtils.doShellCommand(new String[] {
                            "/usr/bin/fmsadmin",
                            "stop",
                            "httpserver",
                            "--yes"
                    }, null, null);
                    log.info("Stopped Web Server using FileMaker configuration (fallback path)");
                }
            } catch (CanceledException e) {
                log.log(Level.WARNING, "Interrupted while waiting for web server to stop");
            } catch (Exception e) {
                throw new ApplicationException("Web Server could not be stopped. You will need to do this manually, or restart the computer.", e);
            }
        } else {
            setStatus("Stopping IIS web server");
            try {
                ProcessUtils.doShellCommand(new String[]{"fmsadmin.exe", "stop", "httpserver", "--yes"}, null, null);
                log.info("Stopped Web Server using FileMaker configuration");
            } catch (Exception e1) {
                log.info("Could not stop web server using fmsadmin, will try iisreset. Error message: " + e1.getMessage());
                try {
                    ProcessUtils.doShellCommand(new String[]{"iisreset", "/stop"}, null, null);
                } catch (CanceledException e) {
                    log.log(Level.WARNING, "Interrupted while waiting for web server to stop");
                } catch (Exception e2) {
                    throw new ApplicationException("Web Server could not be stopped. You will need to do this manually, or restart the computer. Error: " + e2.getMessage(), e2);
                }
            }
        }

        // Polls port 80 once per second. A refused connection means the server has stopped; a
        // connection that is still accepted after the deadline fails the call.
        while (true) {
            try {
                new Socket("127.0.0.1", 80).close();
                if (System.currentTimeMillis() > tryUntil) {
                    final String msg = "Web server did not stop after " + secondsToWait + " seconds; giving up.";
                    log.severe(msg);
                    throw new ApplicationException(msg);
                } else {
                    log.info("Web server still running; will wait one second and check again.");
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    throw new ApplicationException("Daemon was interrupted while waiting for web server to stop.");
                }

            } catch (IOException e) {
                // no longer responding on port 80; this means that it was stopped successfully
                log.info("Web server is no longer respond on port 80, which means it was stopped successfully");
                break;
            }
        }

    }

    /**
     * Rewrites sourceConfig, dropping any section between the two given tokens and, when adding, appending
     * the given lines between the tokens. The file is created if it does not exist.
     **/
    private
    void addSection(
            final boolean add,
            @NotNull final File sourceConfig,
            @Nullable final String startToken,
            @Nullable final String endToken,
            @Nullable final List<String> linesToAdd,
            @Nullable final List<String> replaceLines,
            @Nullable final List<String> replaceWith,
            final boolean appendToWorkerList) throws IOException {

        // The whole result is built in memory and then written over sourceConfig, so a failure
        // while reading leaves the file unchanged.
        BufferedReader reader = null;
        if (sourceConfig.exists()) {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceConfig), UTF_8));
        }
        try {
            // Initial buffer about 10% larger than the file; for a missing file the length is 0.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream((int) (sourceConfig.length() * 1.1f));
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos, UTF_8));

            try {
                String eachLine;
                boolean copyLine = true;
                // Two-state scan. A line equal to startToken turns copying off and a line equal to
                // endToken turns it back on; the token lines and everything between them are
                // dropped. A null startToken matches no line, which gives pure line replacement. A
                // start token without a matching end drops the rest of the file.
                String currentToken = startToken;

                if (reader != null) {
                    while ((eachLine = reader.readLine()) != null) {
                        if (eachLine.equals(currentToken)) {
                            // Entering or exiting the section between the start and the end tokens
                            if (copyLine) {
                                currentToken = endToken;
                                copyLine = false;
                            } else {
                                currentToken = startToken;
                                copyLine = true;
                            }
                        } else if (copyLine) {
                            final int index;
                            // Replacement needs an exact whole-line match, and replaceWith is read
                            // at the same index.
                            if (replaceLines != null && (index = replaceLines.indexOf(eachLine)) != -1) {
                                // The line needs to be replaced
                                if (replaceWith == null) {
                                    throw new IllegalArgumentException("Received non-null replaceLines, but a null replaceWith parameter. If replaceLines is not null, replaceWith cannot be null.");
                                } else {
                                    writer.write(replaceWith.get(index));
                                }
                            } else if (appendToWorkerList && eachLine.startsWith("worker.list=")) {
                                // This whole section is needed for the situation where legacy mods were
                                // installed, and the workers.properties file already exists (but not with
                                // our own content in it)
                                writer.write(eachLine + ", 360Works");
                            } else {
                                writer.write(eachLine);
                            }

                            writer.newLine();
                        }
                    }
                }
                // Example: lines "a", "#app begin", "old", "#app end", "b" with add set and lines
                // ["new"] become "a", "b", "#app begin", "new", "#app end", so the block moves to
                // the end of the file.
                if (add) {
                    if (linesToAdd != null) {
                        if (startToken != null) writer.write(startToken);
                        for (String eachLineToAdd : linesToAdd) {
                            writer.newLine();
                            writer.write(eachLineToAdd);
                        }

                        if (endToken != null) {
                            writer.newLine();
                            writer.write(endToken);
                        }
                        writer.newLine();
                    }
                }
            } finally {
                writer.close();
                if (reader != null) reader.close();
            }

            // The file is opened for writing only after reading is complete, because opening it
            // truncates it.
            final FileOutputStream outputStream = new FileOutputStream(sourceConfig);
            try {
                outputStream.write(baos.toByteArray());
            } finally {
                outputStream.close();
            }
        } catch (final FileNotFoundException e) {
            // A FileNotFoundException, for example when the target's directory does not exist, is
            // logged at INFO level and nothing is written.
            log.log(Level.INFO, "Destination configuration was not found during addSection. FileMaker Server must not be installed.");
        }
    }

    private boolean testWebApp(@Nullable AppInfo application) throws InterruptedException, RemoteException {
        // Probes up to three routes in stages: the direct Tomcat port, the web server on port 80,
        // then HTTPS on 443 when port 80 failed. With a null application the direct stage is
        // skipped, so the result tells whether the web server answers its root URL.
        boolean directModeWorks = false;
        boolean webServerWorks = false;
        boolean sslWorks = false;
        ConnectMode mode;
        if (application == null) {
            mode = ConnectMode.webServer;
        } else {
            mode = ConnectMode.directHttp;
            // The app starts out as error and is set to running on the first successful connect.
            application.status = AppInfo.Status.error;
        }

        String applicationName = application == null ? "" : application.name;
        final URL directURL = IOUtils.toUrl("http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + applicationName);
        final URL webServerURL = IOUtils.toUrl("http://127.0.0.1/" + applicationName);
        final URL sslURL = IOUtils.toUrl("https://127.0.0.1/" + applicationName);

        // wait for Tomcat to start, though we have to be careful with the web server case, since it might not work at all!
        do {
            URL testUrl = mode == ConnectMode.directHttp ? directURL : (mode == ConnectMode.ssl ? sslURL : webServerURL);
            final int waitTime;
            // Each stage retries for up to 5.1 seconds, or 2.1 for SSL, using the same connect and
            // read timeouts and a one-second sleep between tries. An HTTP error status such as 404
            // makes getInputStream throw, which counts as a failure.
            if (mode == ConnectMode.ssl) {
                waitTime = 2100;
            } else {
                waitTime = 5100;
            }
            long tryUntil = System.currentTimeMillis() + waitTime;
            boolean didConnect = false;
            do {
                log.info("Testing mode: " + mode);
                try {
                    URLConnection connection = testUrl.openConnection();
                    connection.setConnectTimeout(waitTime);
                    connection.setReadTimeout(waitTime);
                    connection.setUseCaches(false);

                    if (connection instanceof HttpsURLConnection) {
                        // HttpClientUtils.trustInvalidCertificates is applied to HTTPS probes
                        // before connecting.
                        HttpClientUtils.trustInvalidCertificates(connection, true, true);
                    }
                    InputStream in = connection.getInputStream();
                    in.close();
                    if (mode == ConnectMode.directHttp) {
                        directModeWorks = true;
                    } else if (mode == ConnectMode.webServer) {
                        webServerWorks = true;
                    } else {
                        //for https
                        sslWorks = true;
                    }
                    didConnect = true;
                    if (application != null) application.status = AppInfo.Status.running;
                    // done; move to the next stage
                    break;

                } catch (IOException e) {
                    log.log(Level.INFO, applicationName + " is not running yet; trying to connect to URL " + testUrl + " generated an error: " + e.toString());
                    // do not rethrow
                    Thread.sleep(1000L);
                }
            } while (!didConnect && System.currentTimeMillis() <= tryUntil);

            // Stage order: directHttp, then webServer, then ssl only if webServer failed, then
            // finished. InterruptedException from the sleep propagates to the caller.
            if (mode == ConnectMode.directHttp) {
                mode = ConnectMode.webServer;
            } else if (mode == ConnectMode.webServer && !webServerWorks) {
                mode = ConnectMode.ssl;
            } else {
                mode = ConnectMode.finished;
            }
        } while (mode != ConnectMode.finished);

        log.info("Finished testing directURL " + directURL + " and webServerURL " + webServerURL + ". Direct connect: " + directModeWorks + "; web server connect: " + webServerWorks);
        log.info("May or may not have run the SSL test; sslWorks: " + sslWorks);

        // Example: Tomcat answers but ports 80 and 443 do not. Direct mode works, so
        // accessiblePort becomes the Tomcat port and the warning names the direct URL. A working
        // web server gives null, SSL alone gives 443, and no answer gives -1.
        if (application != null) {
            if (webServerWorks) {
                application.warningMessage = null;
                application.accessiblePort = null;
            } else if (sslWorks) {
                application.warningMessage = "This server is only accessible via SSL. Be sure to use an https address when accessing it.";
                application.accessiblePort = SSL_PORT;
            } else if (directModeWorks) {
                application.warningMessage = "Installation worked, but the Web Server forwarding is not working. " +
                        "You will need to access " + applicationName + " at the direct connect URL: " + directURL;
                application.accessiblePort = directURL.getPort();
            } else {
                application.warningMessage = "Installation worked, but the web application is not responding. Contact support@vendor.example for installation assistance.";
                application.accessiblePort = -1;
            }

            // attach URL so they can easily figure out what site it is
            final String hostAddress = LocalhostLookup.getLocalhostName();
            final String hostPortion;
            if (application.accessiblePort == null || application.accessiblePort == -1) {
                hostPortion = "http://" + hostAddress + "/";
            } else {
                if (application.accessiblePort == SSL_PORT) {
                    hostPortion = "https://" + hostAddress + "/";
                } else {
                    hostPortion = "http://" + hostAddress + ":" + application.accessiblePort + "/";
                }
            }
            application.url = IOUtils.toUrl(hostPortion + applicationName);
        }

        return directModeWorks || webServerWorks || sslWorks;
    }

    private static
    String activeIIS7_SiteName() throws ApplicationException {
        // Lists IIS sites with appcmd and parses the first started one. A failure or cancel
        // becomes ApplicationException, which run() handles by using the default site name.
        byte[] siteListing = null;
        try {
            siteListing = ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "list", "site"}, null, null);
        } catch (ProcessExecutionException e) {
            String message = "Problem listing IIS7 websites";
            log.log(Level.SEVERE, message, e);
            throw new ApplicationException(message + ": " + e, e);
        } catch (CanceledException e) {
            log.log(Level.WARNING, "Interrupted while waiting to list IIS7 websites."); // todo: Make a better error message
            throw new ApplicationException("Interrupted while waiting to list IIS7 websites.", e);
        }
        return _parseIIS_siteListing(siteListing);
    }

    /**
     * package-private method for testing
     */
    static String _parseIIS_siteListing(byte[] input) throws ApplicationException {
        // Decoded with the platform charset and split on the platform line separator. The first
        // line containing state:Started is split at double quotes: the first token must be "SITE "
        // and the second is the name. If that line does not start that way, parsing fails instead
        // of moving on to later lines.
        String[] lines = new String(input).split(CR);
        for (String l : lines) {
            if (l.contains("state:Started")) {
                StringTokenizer st = new StringTokenizer(l, "\""); // Example: SITE "Default Web Site" (id:1,bindings:           :80:,state:Started)
                if ("SITE ".equals(st.nextToken())) {
                    return st.nextToken().replaceAll("\"", "");
                } else {
                    throw new ApplicationException("Could not parse active site name from cli output.");
                }
            }
        }
        throw new ApplicationException("Could not parse active site name from cli output, empty listing");
    }


    /**
     * returns true if URL rewriting is installed, and false if ISAPI filters must be used.
     */
    private static
    boolean isURL_RewriteEnabled() {
        try {
            // Rewrite rules are used only when the registry value reads exactly "0x1". A missing
            // key means ISAPI filters, and other registry read errors abort with an unchecked
            // exception.
            String reg_key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\IIS Extensions\\Application Request Routing";
            String install_str = WindowsRegistry.readRegistry(reg_key, "Install");
            if ("0x1".equals(install_str)) {
                log.info("Application Request Routing is enabled");
                return true;
            } else {
                log.warning("Registration key '" + reg_key + "', exists, but did not get expected value. " +
                        "Actual value: '" + install_str + "'");
            }
        } catch (NoSuchRegistryEntryException e) {
            log.warning(e.getMessage());
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getLocalizedMessage(), e);
            throw new RuntimeException(e);
        }

        return false;
    }

    private static
    void addIssUrl_RewriteRule(String appName, Map<String, String> redirects) throws ApplicationException {

        log.info("Using appcmd to add URL rewrite rules");
        // Adds a global rewrite rule named after the app, then sets its match, action type and
        // Tomcat target in separate appcmd calls. Because of that, a rule that already exists is
        // updated in place.
        try {
            try {
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                                "/+\"[name='" + appName + "',enabled='True',stopProcessing='True']\"",
                                "/commit:apphost"},
                        null, null);
            } catch (ProcessExecutionException dupEx) {
                // Re-installing an existing application tries to add a rule that is already there. Rather than
                // aborting, the Set calls below update the target, action and server variables on the existing rule.
                if (!dupEx.getMessage().contains("duplicate collection entry")) {
                    throw dupEx;
                }
                log.info("URL rewrite rule '" + appName + "' already exists; updating its target URL to the current Tomcat port.");
            }
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                            "/[name='" + appName + "',enabled='True',stopProcessing='True'].match.url:\"^" + appName + "(.*)\"",
                            "/commit:apphost"},
                    null, null);
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                            "/[name='" + appName + "',enabled='True',stopProcessing='True'].action.type:\"Rewrite\"",
                            "/commit:apphost"},
                    null, null);
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                            "/[name='" + appName + "',enabled='True',stopProcessing='True'].action.url:\"http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + "{R:1}\"",
                            "/commit:apphost"},
                    null, null);

            // similar to ProxyTimeout on an Apache web server
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/proxy",
                            "/preserveHostHeader:\"True\"",
                            "/commit:apphost"},
                    null, null);
            // These proxy settings apply server-wide: the host header is preserved, the timeout is
            // two hours, and host names in response headers are not rewritten.
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/proxy",
                            "/timeout:\"02:00:00\"",
                            "/commit:apphost"},
                    null, null);
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/proxy",
                            "/reverseRewriteHostInResponseHeaders:\"False\"",
                            "/commit:apphost"},
                    null, null);

            // Redirects
            int n = 0;
            // Redirect rules are numbered from 0 in map order; e.g. app with "/old" mapped to
            // "/new" gives rule appRedirect0, which matches ^old and redirects to new with a Found
            // status. substring(1) drops the first character of the key and the value, so an empty
            // one throws. An existing rule of the same name makes the add fail, which ends in
            // ApplicationException.
            for (Map.Entry<String,String> entry : redirects.entrySet()) {
                final String fromWithoutSlash = entry.getKey().substring(1);
                final String toWithoutSlash = entry.getValue().substring(1);
                final String ruleName = appName + "Redirect" + n++;
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                                "/+\"[name='" + ruleName + "',enabled='True',stopProcessing='True']\"",
                                "/commit:apphost"},
                        null, null);
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                                "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].match.url:^" + fromWithoutSlash + "\"",
                                "/commit:apphost"},
                        null, null);
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                                "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].action.type:Redirect\"",
                                "/commit:apphost"},
                        null, null);
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                                "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].action.url:" + toWithoutSlash + "\"",
                                "/commit:apphost"},
                        null, null);
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                                "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].action.appendQueryString:true\"",
                                "/commit:apphost"},
                        null, null);
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                                "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].action.redirectType:Found\"",
                                "/commit:apphost"},
                        null, null);
            }

            // add HTTPS as a whitelisted server variable
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/allowedServerVariables",
                            "/+\"[name='HTTP_IS_SSL']\"",
                            "/commit:apphost"},
                    null, null);
            // HTTP_IS_SSL is added to the allowed server variables and set on the app's rule from
            // {HTTPS}.
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                            "/+\"[name='" + appName + "',enabled='True',stopProcessing='True'].serverVariables.[name='HTTP_IS_SSL',value='{HTTPS}']\"",
                            "/commit:apphost"},
                    null, null);

        } catch (ProcessExecutionException e) {
            // Command failures become ApplicationException; a cancel is only logged, and the
            // remaining steps are skipped.
            String message = "Problem adding IIS7 URL_Rewrite rule for " + appName;
            log.log(Level.SEVERE, message, e);
            throw new ApplicationException(message + ": " + e, e);
        } catch (CanceledException e) {
            log.log(Level.WARNING, "Interrupted while adding IIS7 URL_Rewrite rule for " + appName); // todo: Make a better error message
        }
    }


    private static
    void removeIssUrl_RewriteRule(String appName, boolean doOtherAppsExist) throws ApplicationException {
        try {

            // Removes the app's rule and the allowed HTTP_IS_SSL variable, and resets the proxy
            // timeout to two minutes when doOtherAppsExist is false.
            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/globalRules",
                            "/-\"[name='" + appName + "']\"",
                            "/commit:apphost"},
                    null, null);
            // todo: support removing redirects

            ProcessUtils.doShellCommand(
                    new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/rewrite/allowedServerVariables",
                            "/-\"[name='HTTP_IS_SSL']\"",
                            "/commit:apphost"},
                    null, null);
           if (  !doOtherAppsExist ) {
                ProcessUtils.doShellCommand(
                        new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "-section:system.webServer/proxy",
                                "/timeout:\"00:02:00\"",
                                "/commit:apphost"},
                        null, null);
           }

        } catch (ProcessExecutionException e) {
            // A not-found message ends the method without an error, but the steps after the failed
            // command are skipped.
            if (!e.getMessage().contains("Cannot find requested collection element")) {
                String message = "Problem removing IIS7 URL_Rewrite rule for " + appName;
                log.log(Level.SEVERE, message, e);
                throw new ApplicationException(message + ": " + e, e);
            }
        } catch (CanceledException e) {
            log.log(Level.WARNING, "Interrupted while removing IIS7 URL_Rewrite rule for " + appName); // todo: Make a better error message
        }
    }

    /**
     * Stages of testWebApp; the transitions there, not the declaration order, decide which probe
     * runs next.
     */
    private
    enum ConnectMode {webServer, ssl, directHttp, finished}
}

package com.velvera.plugin.forvspherewebclient.register.linux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.velvera.plugin.vspherewebclient.register.share.PluginInfo;
import com.velvera.plugin.vspherewebclient.register.share.ProcessUI;
import com.velvera.plugin.vspherewebclient.register.share.Register;
import com.velvera.plugin.vspherewebclient.register.share.Unregister;
import com.velvera.plugin.vspherewebclient.register.share.enume.ToolType;
import com.velvera.plugin.vspherewebclient.register.share.plugin.privileges.RedfishPrivileges;
import com.velvera.plugin.vspherewebclient.register.share.utility.Connect2vCenter;
import com.velvera.plugin.vspherewebclient.register.share.utility.ShareUtil;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionPrivilegeInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import vcenter.VCenterStandIn;

/**
 * The console register (ConsoleMode) and unregister (Main) jobs, run as their own programs against
 * the stand-in vCenter on 127.0.0.1:443, the address and port the code connects to.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginRegistrationTest {

	/**
	 * VCenterStandIn is built with these credentials at startup, so only this pair logs in, and
	 * "wrong" is refused.
	 */
	private static final String USER = "administrator";
	private static final String PASSWORD = "secret";
	/** The folder Unregister reads on Linux; the code names it. */
	private static final File CACHE = new File("/etc/vmware/vsphere-ui/vc-packages/vsphere-client-serenity");

	/**
	 * One folder serves the whole class and becomes each child's java.io.tmpdir, TEMP and working
	 * directory, so TomcatManager's base directory under the tmpdir is created here.
	 */
	@TempDir
	static Path temp;
	private static HttpsServer vCenter;
	/**
	 * This is the run that keeps serving the zip. It is static so stopAll can kill it when an
	 * assertion fails before the test kills it itself.
	 */
	private static Process registered;
	/**
	 * This is the highest folder on CACHE's path that makeCacheFolder found missing, and it stays
	 * null if all of them already existed. Only this folder is deleted at the end, so folders that
	 * existed before are kept.
	 */
	private static File createdCacheRoot;

	@BeforeAll
	static void startVCenter() throws Exception {
		// Port 443 is below 1024, so on Linux this JVM needs the right to bind privileged ports.
		vCenter = VCenterStandIn.start("127.0.0.1", 443, new VCenterStandIn(USER, PASSWORD));
	}

	@AfterAll
	static void stopAll() throws Exception {
		// waitFor makes sure the child has really exited before the vCenter it talks to is
		// stopped.
		if (registered != null) registered.destroyForcibly().waitFor();
		if (vCenter != null) vCenter.stop(0);
		if (createdCacheRoot != null) FileUtils.deleteQuietly(createdCacheRoot);
	}

	@Test
	@Order(1)
	void consoleModeRefusesAWrongPasswordAndAWrongArgumentCount() throws Exception {
		// With a wrong password the child must end by itself. The missing "Checking if any" text
		// shows it stopped at login and went no further.
		Process p = start(false, ConsoleMode.class, "127.0.0.1", USER, "wrong");
		StringBuffer out = read(p);
		assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		assertTrue(out.toString().contains("Cannot complete login due to an incorrect user name or password."), out.toString());
		assertFalse(out.toString().contains("Checking if any"));

		// This is an in-process call with two arguments instead of three. System.out is captured
		// here and restored in finally, so an exception cannot leave it redirected.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ConsoleMode.main(new String[] { "127.0.0.1", USER });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().startsWith("Usage: "));
	}

	@Test
	@Order(2)
	void consoleModeRegistersTheExtensionAndServesTheZipThenARerunIsRefused() throws Exception {
		// The process is kept in the static field, so stopAll can still kill it if an assertion
		// below fails.
		registered = start(false, ConsoleMode.class, "127.0.0.1", USER, PASSWORD);
		StringBuffer out = read(registered);
		// The prompt is the run's last output, so once it shows, registration is done. await gives
		// it at most 60 s.
		await(out, "Now please login to vSphere Web Client");
		Matcher m = Pattern.compile("(https://(\\S+):(\\d+)/smcplugin/smcplugindownload)").matcher(out);
		assertTrue(m.find(), out.toString());
		String url = m.group(1);
		assertNotNull(Register.searchInterface(m.group(2)), "the URL names one of this machine's addresses");

		Connect2vCenter conv = new Connect2vCenter("127.0.0.1", USER, PASSWORD);
		// The test takes a null result from call() as a successful login.
		assertNull(conv.call());
		Extension ext = conv.getVimPort().findExtension(conv.getExtensionManager(), PluginInfo.KEY);
		// The session is logged out before the asserts, so a failed assert does not leave it open.
		conv.getVimPort().logout(conv.getServiceContent().getSessionManager());
		assertNotNull(ext);
		assertEquals("smci-redfish-vsphere-client-plugin-for-html5", ext.getKey());
		assertEquals("2.2.1", ext.getVersion());
		assertEquals("Velvera", ext.getCompany());
		// The client entry and the server entry must both carry exactly the URL that the run
		// printed.
		assertEquals(url, ext.getClient().get(0).getUrl());
		assertEquals(url, ext.getServer().get(0).getUrl());
		assertEquals("vsphere-client-serenity", ext.getClient().get(0).getType());
		// Every privilege must be in the RedfishPrivileges group, and their IDs must match
		// RedfishPrivileges.values() in the same order.
		List<String> privileges = new ArrayList<String>();
		for (ExtensionPrivilegeInfo p : ext.getPrivilegeList()) {
			assertEquals(RedfishPrivileges.getGroup(), p.getPrivGroupName());
			privileges.add(p.getPrivID());
		}
		List<String> expected = new ArrayList<String>();
		for (RedfishPrivileges p : RedfishPrivileges.values()) expected.add(p.getKey());
		assertEquals(expected, privileges);

		// The server is asked on this machine's loopback address, at the port that was registered.
		byte[] zip = download("https://127.0.0.1:" + m.group(3) + "/smcplugin/smcplugindownload");
		// The served bytes must equal the RESOURCE_PATH resource on this classpath, byte for byte.
		try (InputStream in = getClass().getResourceAsStream(PluginInfo.RESOURCE_PATH)) {
			assertArrayEquals(IOUtils.toByteArray(in), zip);
		}

		// A second run with the same credentials must end by itself with the "already registered"
		// message, while the first run keeps serving. Killing the first run afterwards frees its
		// port and leaves the extension registered for the unregister test.
		Process again = start(false, ConsoleMode.class, "127.0.0.1", USER, PASSWORD);
		StringBuffer againOut = read(again);
		assertTrue(again.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		assertTrue(againOut.toString().contains("The plug-in with version 2.2.1 was already registered."), againOut.toString());
		assertTrue(registered.isAlive(), "the first run goes on serving");
		registered.destroyForcibly().waitFor();
	}

	@Test
	@Order(3)
	void mainUnregistersAndDeletesOnlyThePluginsCacheFolders() throws Exception {
		makeCacheFolder();
		// There are three entries: this plug-in's versioned folder, another plug-in's folder, and
		// a plain file whose name starts with KEY. Only the first one may be deleted.
		File pluginCache = new File(CACHE, PluginInfo.KEY + "-2.2.1");
		File otherCache = new File(CACHE, "com.other.plugin-1.0");
		File pluginFile = new File(CACHE, PluginInfo.KEY + ".txt");
		assertTrue(pluginCache.mkdirs() && otherCache.mkdirs() && pluginFile.createNewFile());

		// On a pseudo-terminal, Main reads the password through the console.
		String out = unregisterThroughTheConsole(true);
		assertTrue(out.contains("You have successfully uninstalled the plug-in."), out);
		assertFalse(pluginCache.exists());
		assertTrue(otherCache.exists() && pluginFile.exists());

		Connect2vCenter conv = new Connect2vCenter("127.0.0.1", USER, PASSWORD);
		assertNull(conv.call());
		// The extension must be gone, which is the state the next test relies on.
		assertNull(conv.getVimPort().findExtension(conv.getExtensionManager(), PluginInfo.KEY));
	}

	@Test
	@Order(4)
	void mainSaysSoWhenThePluginIsNotRegistered() throws Exception {
		// Without a terminal the password comes from standard input. The expected text is matched
		// exactly, including its double space.
		String out = unregisterThroughTheConsole(false);
		assertTrue(out.contains("********* error happend! *********The plug-in with  2.2.1 wasn't registered on vCenter."), out);
	}

	@Test
	@Order(5)
	void aWindowedFrontEndRegistersAndUnregistersThroughProcessUiOnTheJavaFxThread() throws Exception {
		// FxFront's Unregister run reads CACHE, so the folder must exist. With no arguments the
		// tool type is WINDOWS and JavaFX is started. The 120 s limit covers FxFront's two waits
		// of 60 s.
		makeCacheFolder();
		Process p = start(false, FxFront.class);
		StringBuffer out = read(p);
		assertTrue(p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS), out.toString());
		assertTrue(out.indexOf("fx: Start to register") >= 0 && out.indexOf("showLogin") >= 0, out.toString());
		assertTrue(out.indexOf("fx: Start to unregister") >= 0 && out.indexOf("notifyDone") >= 0, out.toString());
		// Every running message must come from the JavaFX thread, and no error may be reported.
		assertTrue(out.indexOf("error: ") < 0 && out.indexOf("other thread: ") < 0, out.toString());
	}

	@Test
	@Order(6)
	void registerThroughALinuxProcessUiShowsTheLoginWithoutJavaFx() throws Exception {
		makeCacheFolder();
		// With the LINUX argument JavaFX is never started, so the running messages must come from
		// another thread.
		Process p = start(false, FxFront.class, ToolType.LINUX.name());
		StringBuffer out = read(p);
		assertTrue(p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS), out.toString());
		assertTrue(out.indexOf("other thread: Start to register") >= 0 && out.indexOf("showLogin") >= 0, out.toString());
		assertTrue(out.indexOf("notifyDone") >= 0 && out.indexOf("error: ") < 0, out.toString());
	}

	@Test
	@Order(7)
	void consoleModeRegistersNothingWhenTheLocalServerCannotStart() throws Exception {
		// 8181 held on another loopback address: localhost:8181 refuses, so it looks free, but the server can't bind it
		try (ServerSocket busy = new ServerSocket(8181, 1, InetAddress.getByName("127.0.0.2"))) {
			Process p = start(false, ConsoleMode.class, "127.0.0.1", USER, PASSWORD);
			StringBuffer out = read(p);
			boolean ended = p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
			// The process is killed whatever happened, so a run that hangs cannot outlive the
			// test.
			p.destroyForcibly().waitFor();
			assertTrue(ended && out.indexOf("The local server could not start on port 8181") >= 0, out.toString());
		}
		Connect2vCenter conv = new Connect2vCenter("127.0.0.1", USER, PASSWORD);
		assertNull(conv.call());
		// No extension may exist, because a failed server start must stop the registration.
		assertNull(conv.getVimPort().findExtension(conv.getExtensionManager(), PluginInfo.KEY));
	}

	@Test
	void theUnregisterToolOnlyRunsOnTheVCenterMachine() {
		// The rule is checked on an address of this machine and on an address outside it. This
		// test does not depend on server state.
		assertNull(ShareUtil.validateLocalRunning("127.0.0.1"));
		assertEquals("The unregistration tool must run on the vCenter server.", ShareUtil.validateLocalRunning("203.0.113.9"));
	}

	/**
	 * The loop climbs from CACHE to the highest missing ancestor. For example, if /etc/vmware
	 * exists but vsphere-ui does not, root ends at /etc/vmware/vsphere-ui. It is recorded only
	 * once and only when missing, and creating it needs write access under /etc.
	 */
	private static void makeCacheFolder() {
		File root = CACHE;
		while (!root.getParentFile().exists()) root = root.getParentFile();
		if (!root.exists() && createdCacheRoot == null) createdCacheRoot = root;
		CACHE.mkdirs();
	}

	/**
	 * A windowed front end's part, run under Xvfb: Register, then Unregister, through a WINDOWS
	 * ProcessUI, each waited for until it shows the login or is done. With the argument LINUX, the
	 * ProcessUI is a LINUX one and the JavaFX toolkit is not started.
	 */
	public static class FxFront implements ProcessUI {
		/**
		 * The field is static because main sets it before any FxFront is built, and every instance
		 * reports it.
		 */
		private static ToolType toolType = ToolType.WINDOWS;
		/**
		 * It is counted down by showLogin, notifyDone or setErrorMessage. main moves to the next
		 * step after that, or after 60 s if none of them is called.
		 */
		private final CountDownLatch ended = new CountDownLatch(1);

		public static void main(String[] args) throws Exception {
			// The JavaFX toolkit is started only when no tool type is given.
			if (args.length > 0) toolType = ToolType.valueOf(args[0]); else Platform.startup(() -> {});
			for (boolean register : new boolean[] { true, false }) {
				FxFront ui = new FxFront();
				// Register and Unregister each run as a Callable<Boolean> on a new thread, and
				// their results are not read.
				new Thread(new FutureTask<Boolean>(register ? new Register(ui) : new Unregister(ui))).start();
				ui.ended.await(60, java.util.concurrent.TimeUnit.SECONDS);
			}
			// System.exit ends the JVM whatever threads the runs or JavaFX left behind.
			System.exit(0);
		}

		public String getvCenterIp() { return "127.0.0.1"; }
		public String getUserName() { return USER; }
		public String getPassword() { return PASSWORD; }
		/**
		 * The prefix records which thread reported progress, and the JavaFX tests assert on it.
		 */
		public void setRunningMessage(String m) { System.out.println((Platform.isFxApplicationThread() ? "fx: " : "other thread: ") + m); }
		public void setErrorMessage(String e) { System.out.println("error: " + e); ended.countDown(); }
		public void setProgress(double percentage) {}
		public void showLogin() { System.out.println("showLogin"); ended.countDown(); }
		public void notifyDone() { System.out.println("notifyDone"); ended.countDown(); }
		public ToolType getToolType() { return toolType; }
	}

	/** Main reads the password from the console on a pseudo-terminal (script), else from its input. */
	private String unregisterThroughTheConsole(boolean onATerminal) throws Exception {
		// The same dialogue serves both ways of reading the password. Only the terminal flag
		// differs.
		Process p = start(onATerminal, Main.class);
		StringBuffer out = read(p);
		OutputStream in = p.getOutputStream();
		String[][] dialogue = { { "Please enter IP or Hostname", "127.0.0.1" }, { "Please enter User Name", USER },
				{ "Please enter Password", PASSWORD }, { "Are you sure ? (Y/N)", "Y" } };
		// Each answer is written only after its prompt appears, and it is flushed at once, so it
		// reaches the read that follows that prompt.
		for (String[] step : dialogue) {
			await(out, step[0]);
			in.write((step[1] + "\n").getBytes(StandardCharsets.UTF_8));
			in.flush();
		}
		assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS), out.toString());
		return out.toString();
	}

	/**
	 * The child runs this JVM's java with the same classpath, with java.io.tmpdir set to temp.
	 */
	private static Process start(boolean onATerminal, Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + temp,
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		// FxFront runs under xvfb-run, and -a picks a free display, so JavaFX has an X server
		// without a screen.
		if (main == FxFront.class) {
			command.addAll(0, Arrays.asList("xvfb-run", "-a"));
		} else if (onATerminal) {
			StringBuilder line = new StringBuilder();
			for (String word : command) line.append('\'').append(word).append("' ");
			command = Arrays.asList("script", "-qec", line.toString(), "/dev/null");
		}
		// Merging stderr into stdout lets read and the asserts see error output as well.
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).directory(temp.toFile());
		pb.environment().put("TEMP", temp.toString());
		return pb.start();
	}

	/**
	 * A daemon thread appends each chunk as it arrives, until end of stream. StringBuffer is
	 * synchronized, so the test can search it while it grows.
	 */
	private static StringBuffer read(Process p) {
		StringBuffer out = new StringBuffer();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[4096];
			try (InputStream in = p.getInputStream()) {
				for (int n; (n = in.read(buf)) > 0;) out.append(new String(buf, 0, n, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// the process ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		return out;
	}

	private static void await(StringBuffer out, String text) throws InterruptedException {
		// The loop waits at most 600 × 100 ms = 60 s, and the assert shows everything read so far.
		for (int i = 0; i < 600 && out.indexOf(text) < 0; i++) Thread.sleep(100);
		assertTrue(out.indexOf(text) >= 0, "waited for '" + text + "' in:\n" + out);
	}

	private static byte[] download(String url) throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		// This accepts whatever certificate and host name the local server presents, so the
		// download does not depend on the keystore's certificate chain.
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		// Tomcat starts on its own thread, so it may not listen yet.
		for (int i = 0;; i++) {
			try {
				HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
				c.setSSLSocketFactory(ssl.getSocketFactory());
				c.setHostnameVerifier((h, s) -> true);
				assertEquals(200, c.getResponseCode());
				try (InputStream in = c.getInputStream()) {
					return IOUtils.toByteArray(in);
				}
			} catch (java.net.ConnectException e) {
				// Only refused connections are retried, 101 tries 100 ms apart, about 10 s in all.
				// A status other than 200 or any other error fails at once.
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
	}
}

package com.velvera.plugin.vspherewebclient.register.share.utility;

import com.velvera.plugin.vspherewebclient.register.share.PluginInfo;

import java.io.File;

import javax.servlet.http.HttpServlet;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/**
 * Runs the one local HTTPS server that vCenter downloads the plug-in from: an embedded Tomcat with
 * CONTEXT_PATH and the download servlet at SERVLET_PATH.
 */
public class TomcatManager implements PluginInfo {

	/** The password of the bundled /resources/keystore/keystore.jks. */
	private static final String KEYSTORE_PASSWORD = "smcplugin";

	private static final TomcatManager instance = new TomcatManager();

	private Tomcat tomcat = null;

	private TomcatManager() {
	}

	public static TomcatManager getInstance() {
		return instance;
	}

	/**
	 * Starts the server with HTTPS on port from keyStore, stopping one started before. It returns once
	 * the server serves, or stops it and throws if its connector did not start; a thread of its own
	 * then keeps the server, and the JVM, running.
	 */
	public void start(int port, File keyStore, HttpServlet servlet) throws Exception {
		Tomcat server;
		synchronized (this) {
			if (tomcat != null) {
				tomcat.stop();
				tomcat.destroy();
			}
			File baseDir = new File(System.getProperty("java.io.tmpdir"), "smcplugin-tomcat." + port);
			server = new Tomcat();
			server.setBaseDir(baseDir.getAbsolutePath());

			Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
			connector.setPort(port);
			connector.setScheme("https");
			connector.setSecure(true);
			connector.setProperty("SSLEnabled", "true");
			SSLHostConfig sslHostConfig = new SSLHostConfig();
			SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
			certificate.setCertificateKeystoreFile(keyStore.getAbsolutePath());
			certificate.setCertificateKeystorePassword(KEYSTORE_PASSWORD);
			sslHostConfig.addCertificate(certificate);
			connector.addSslHostConfig(sslHostConfig);
			server.setConnector(connector);

			Context context = server.addContext(CONTEXT_PATH, baseDir.getAbsolutePath());
			Tomcat.addServlet(context, SERVLET_NAME, servlet);
			context.addServletMappingDecoded(SERVLET_PATH, SERVLET_NAME);

			server.start();
			tomcat = server;
			if (!server.getConnector().getState().isAvailable()) {
				server.stop();
				throw new Exception(new StringBuilder("The local server could not start on port ").append(port).toString());
			}
		}
		new Thread(server.getServer()::await).start();
	}
}

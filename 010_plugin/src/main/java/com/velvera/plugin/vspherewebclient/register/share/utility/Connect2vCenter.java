package com.velvera.plugin.vspherewebclient.register.share.utility;

import com.sun.xml.ws.developer.JAXWSProperties;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.ws.BindingProvider;

/**
 * Opens a session on the vCenter server at https://<ip>/sdk. The vCenter's certificate is
 * self-signed, so it is accepted as it is. call returns null on success, otherwise the exception,
 * which the caller rethrows.
 */
public class Connect2vCenter implements Callable<Exception> {

	private String vCenterIp;
	private String userName;
	private String password;

	/**
	 * Null until a call succeeds; a later failing call leaves earlier values in place.
	 */
	private VimPortType vimPort = null;
	private ServiceContent serviceContent = null;

	public Connect2vCenter(String vCenterIp, String userName, String password) {
		this.vCenterIp = vCenterIp;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public Exception call() {
		try {
			// A fresh port per call, so calling again opens a separate session rather than reusing
			// the old one.
			VimPortType port = new VimService().getVimPort();
			Map<String, Object> ctx = ((BindingProvider) port).getRequestContext();
			ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, new StringBuilder("https://").append(vCenterIp).append("/sdk").toString());
			// The session cookie set by Login is sent with every later call.
			ctx.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
			ctx.put(JAXWSProperties.SSL_SOCKET_FACTORY, acceptAnyCertificate().getSocketFactory());
			ctx.put(JAXWSProperties.HOSTNAME_VERIFIER, new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});

			ManagedObjectReference serviceInstance = new ManagedObjectReference();
			serviceInstance.setType("ServiceInstance");
			// The root managed object has type and value both "ServiceInstance";
			// retrieveServiceContent on it works before login.
			serviceInstance.setValue("ServiceInstance");
			ServiceContent content = port.retrieveServiceContent(serviceInstance);
			// Logs in against the session manager named in the content; the last argument is the
			// locale, left null.
			port.login(content.getSessionManager(), userName, password, null);

			// Assigned only after login, so a failure at any earlier step leaves both fields as
			// they were.
			this.serviceContent = content;
			this.vimPort = port;
			return null;
		} catch (Exception e) {
			// Any exception, including a connection or login error, becomes the return value
			// instead of propagating.
			return e;
		}
	}

	private static SSLContext acceptAnyCertificate() throws Exception {
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { trustAll }, null);
		return sslContext;
	}

	public VimPortType getVimPort() {
		return vimPort;
	}

	public ManagedObjectReference getExtensionManager() {
		// Returns null instead of throwing when no call has succeeded yet.
		return serviceContent == null ? null : serviceContent.getExtensionManager();
	}

	public ServiceContent getServiceContent() {
		return serviceContent;
	}
}

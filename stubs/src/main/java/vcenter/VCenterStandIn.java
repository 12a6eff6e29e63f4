/*
 * Stand-in for a vCenter server: the vim25 SOAP service at https://<address>/sdk, served from
 * stubs' small WSDL (src/main/resources/wsdl/vim.wsdl) by a JAX-WS endpoint on the JDK's HTTPS
 * server. It answers the six calls that 010_plugin makes, keeps the sessions and the registered
 * extensions in memory, and refuses a wrong password (InvalidLogin), a call without a session
 * (RuntimeFault) and an unknown extension key on unregister (NotFound).
 */
package vcenter;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim25.Extension;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

/**
 * A client has to call login first: it stores a random key and returns it in the
 * vmware_soap_session cookie, which session() then checks on every later call except
 * retrieveServiceContent.
 */
@WebService(endpointInterface = "com.vmware.vim25.VimPortType", targetNamespace = "urn:vim25",
		serviceName = "VimService", portName = "VimPort")
public class VCenterStandIn implements VimPortType {

	private static final String SESSION_COOKIE = "vmware_soap_session";
	private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

	private final String userName;
	private final String password;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, Extension> extensions = new ConcurrentHashMap<String, Extension>();

	@Resource
	private WebServiceContext context;

	public VCenterStandIn(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/** Serves the stand-in at https://address:port/sdk; stop it with stop(0). */
	public static HttpsServer start(String address, int port, VCenterStandIn service) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = VCenterStandIn.class.getResourceAsStream("/vcenter/vcenter.jks")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		Endpoint.create(service).publish(server.createContext("/sdk"));
		server.start();
		return server;
	}

	/** Arguments: [user [password [address]]]; port 443. */
	public static void main(String[] args) throws Exception {
		String user = args.length > 0 ? args[0] : "administrator";
		String pass = args.length > 1 ? args[1] : "secret";
		String address = args.length > 2 ? args[2] : "127.0.0.1";
		start(address, 443, new VCenterStandIn(user, pass));
		System.out.println("vCenter stand-in at https://" + address + "/sdk, user " + user);
	}

	@Override
	public ServiceContent retrieveServiceContent(ManagedObjectReference _this) {
		// Only the session and extension managers are set, unlike vCenter, which fills in many
		// more fields such as about and rootFolder.
		ServiceContent content = new ServiceContent();
		content.setSessionManager(reference("SessionManager"));
		content.setExtensionManager(reference("ExtensionManager"));
		return content;
	}

	@Override
	public UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
			throws InvalidLoginFaultMsg {
		if (!this.userName.equals(userName) || !this.password.equals(password)) {
			throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.", new InvalidLogin());
		}
		// The locale argument is ignored here, unlike vCenter, which keeps it on the session.
		String key = UUID.randomUUID().toString();
		sessions.add(key);
		MessageContext mc = context.getMessageContext();
		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>) mc.get(MessageContext.HTTP_RESPONSE_HEADERS);
		if (headers == null) {
			headers = new HashMap<String, List<String>>();
			mc.put(MessageContext.HTTP_RESPONSE_HEADERS, headers);
		}
		headers.put("Set-Cookie", Collections.singletonList(SESSION_COOKIE + "=\"" + key + "\"; Path=/; Secure"));
		// Only key and userName are set, unlike vCenter, which also reports fields such as
		// loginTime and locale.
		UserSession session = new UserSession();
		session.setKey(key);
		session.setUserName(userName);
		return session;
	}

	@Override
	public void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		sessions.remove(session());
	}

	@Override
	public Extension findExtension(ManagedObjectReference _this, String extensionKey) throws RuntimeFaultFaultMsg {
		session();
		return extensions.get(extensionKey);
	}

	@Override
	public void registerExtension(ManagedObjectReference _this, Extension extension) throws RuntimeFaultFaultMsg {
		session();
		if (extensions.putIfAbsent(extension.getKey(), extension) != null) {
			throw new RuntimeFaultFaultMsg("An extension with the key " + extension.getKey() + " is already registered.", new RuntimeFault());
		}
	}

	@Override
	public void unregisterExtension(ManagedObjectReference _this, String extensionKey)
			throws NotFoundFaultMsg, RuntimeFaultFaultMsg {
		session();
		if (extensions.remove(extensionKey) == null) {
			throw new NotFoundFaultMsg("The object or item referred to could not be found.", new NotFound());
		}
	}

	/** The caller's session key from its cookie; a call without a live session is refused. */
	private String session() throws RuntimeFaultFaultMsg {
		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (!"Cookie".equalsIgnoreCase(header.getKey())) continue;
			for (String line : header.getValue()) {
				for (String cookie : line.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && sessions.contains(pair[1].replace("\"", ""))) {
						return pair[1].replace("\"", "");
					}
				}
			}
		}
		throw new RuntimeFaultFaultMsg("The session is not authenticated.", new RuntimeFault());
	}

	private static ManagedObjectReference reference(String type) {
		ManagedObjectReference ref = new ManagedObjectReference();
		ref.setType(type);
		ref.setValue(type);
		return ref;
	}
}

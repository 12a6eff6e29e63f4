/*
 * Performs the server side of the WebSocket opening handshake on top of the Servlet API.
 * isWebSocketUpgradeRequest is the quick pre-check: a GET request whose Upgrade header lists
 * websocket. doUpgrade then checks the Connection, version, key and origin headers, setting an
 * error status and returning early on the first failure. Otherwise it writes the 101 response with
 * the accept hash, the negotiated subprotocol and the extension names. After the configurator may
 * modify the handshake, it creates the endpoint and asks the engine's request object to upgrade,
 * handing the negotiated state to the returned handler's preInit. The class holds no mutable state
 * and cannot be instantiated.
 */
package org.apache.tomcat.websocket.server;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

import jeus.security.util.Base64Coder;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.util.ExecutionContext;
import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.Constants;
import org.apache.tomcat.websocket.Util;
import org.apache.tomcat.websocket.WebSocketHandShakeResponseImpl;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketContainer;
import org.apache.tomcat.websocket.pojo.PojoEndpointServer;

public class UpgradeUtil {

	/**
	 * Fixed GUID that the WebSocket protocol appends to the client key before hashing; ISO-8859-1
	 * turns each character into exactly one byte.
	 */
	private static final byte[] WS_ACCEPT = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11".getBytes(Constants.ISO_8859_1);

	private UpgradeUtil() {
	}

	/**
	 * Only HTTP requests qualify. The method must be exactly "GET" (case-sensitive), and any
	 * Upgrade header line must contain a websocket token in any case, e.g. "h2c, WebSocket"
	 * matches.
	 */
	public static boolean isWebSocketUpgradeRequest(ServletRequest request) {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpServletRequest = (HttpServletRequest) request;
			return ("GET".equals(httpServletRequest.getMethod())
					&& headerContainsToken(httpServletRequest, "Upgrade", "websocket"));
		}
		return false;
	}

	/**
	 * Expects isWebSocketUpgradeRequest to have returned true already. Each rejection sets a
	 * status and returns normally, so the caller cannot tell acceptance from rejection by the
	 * return; only the accepted path reaches upgrade.
	 */
	public static void doUpgrade(WebSocketServerContainer serverContainer, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, ServerEndpointConfig serverEndpointConfig,
			Map<String, String> pathParameters) throws ServletException, IOException {

		// Validate the rest of the headers and reject the request if that
		// validation fails
		// Connection
		if (!headerContainsToken(httpServletRequest, "Connection", "upgrade")) {
			httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// Sec-WebSocket-Version
		if (!headerContainsToken(httpServletRequest, "Sec-WebSocket-Version", "13")) {
			// A missing or unsupported version gets status 426, and the response header names
			// version 13 so the client can retry with it.
			httpServletResponse.setStatus(426);

			httpServletResponse.setHeader("Sec-WebSocket-Version", "13");
			return;
		}

		// Sec-WebSocket-Key
		String key = httpServletRequest.getHeader("Sec-WebSocket-Key");
		// Only presence is checked here; the value goes unchanged into the accept hash.
		if (key == null) {
			httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// Origin check
		ServerEndpointConfig.Configurator configurator = serverEndpointConfig.getConfigurator();
		// A config without a configurator falls back to the default one, so every later step can
		// call it without null checks.
		if (configurator == null) {
			configurator = new DefaultServerEndpointConfigurator();
		}
		// Origin is null when the header is absent; the configurator decides whether that is
		// allowed.
		String origin = httpServletRequest.getHeader("Origin");
		if (!configurator.checkOrigin(origin)) {
			httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// Sub-protocols
		List<String> subProtocols = getTokensFromHeader(httpServletRequest, "Sec-WebSocket-Protocol");
		String subProtocol = configurator.getNegotiatedSubprotocol(serverEndpointConfig.getSubprotocols(),
				subProtocols);

		// If we got this far, all is good. Accept the connection.
		httpServletResponse.setStatus(HttpServletResponse.SC_SWITCHING_PROTOCOLS);
		httpServletResponse.setHeader("Upgrade", "websocket");
		httpServletResponse.setHeader("Connection", "upgrade");
		httpServletResponse.setHeader("Sec-WebSocket-Accept", getWebSocketAccept(key));
		// A null or empty negotiation result means no subprotocol, so the header is left out.
		if (subProtocol != null && !subProtocol.isEmpty()) {
			httpServletResponse.setHeader("Sec-WebSocket-Protocol", subProtocol);
		}

		// Extensions requested by the client
		List<Extension> extensionsRequested = new ArrayList<Extension>();
		// Every Sec-WebSocket-Extensions line is parsed into the same list, so offers split over
		// several lines keep their order.
		Enumeration<String> extHeaders = httpServletRequest.getHeaders("Sec-WebSocket-Extensions");
		while (extHeaders.hasMoreElements()) {
		    Util.parseExtensionHeader(extensionsRequested, extHeaders.nextElement());
		}
		
		// Negotiation phase 1.
        List<Extension> installedExtensions = serverEndpointConfig.getExtensions();
        // Phase 1 only replaces a null from the config; an empty list still goes on to phase 2.
        if (installedExtensions == null) {
            installedExtensions = Collections.emptyList();
        }
        // Negotiation phase 2.
        List<Extension> negotiatedExtensionsPhase2 = configurator.getNegotiatedExtensions(installedExtensions, extensionsRequested);
        // A null from a custom configurator is treated as no extensions, which keeps the isEmpty
        // check below and preInit free of nulls.
        if (negotiatedExtensionsPhase2 == null) {
        	negotiatedExtensionsPhase2 = Collections.emptyList();
        }

		// Write the negotiated extensions header
		if (!negotiatedExtensionsPhase2.isEmpty()) {
		    StringBuilder stringBuilder = new StringBuilder();
		    Iterator<Extension> iter = negotiatedExtensionsPhase2.iterator();
		    stringBuilder.append(iter.next().getName());
		    while (iter.hasNext()) {
		    	stringBuilder.append(',').append(iter.next().getName());
		    }
		    httpServletResponse.setHeader("Sec-WebSocket-Extensions", stringBuilder.toString());
		}

		// modifyHandshake sees wrappers of this request and a fresh response object plus a
		// per-session config built from the endpoint config; that same per-session config is later
		// passed to preInit.
		WebSocketHandShakeRequestImpl webSocketHandShakeRequest = new WebSocketHandShakeRequestImpl(httpServletRequest);
		WebSocketHandShakeResponseImpl webSocketHandShakeResponse = new WebSocketHandShakeResponseImpl();
		WebSocketServerEndpointConfigPerSession serverEndpointConfigPerSession = new WebSocketServerEndpointConfigPerSession(serverEndpointConfig);
		configurator.modifyHandshake(serverEndpointConfigPerSession, webSocketHandShakeRequest, webSocketHandShakeResponse);

		// Headers the configurator put on its response object are added after the standard ones
		// with addHeader, so they add values instead of replacing those already set.
		for(Map.Entry<String, List<String>> entry : webSocketHandShakeResponse.getHeaders().entrySet()) {
			for(String headerValue : entry.getValue()) {
				httpServletResponse.addHeader(entry.getKey(), headerValue);
			}
		}

		// Create the handler for this Endpoint / connection
		Endpoint endpoint;
		try {
			Class<?> clazz = serverEndpointConfig.getEndpointClass();
			// Endpoint subclasses are created through the configurator; any other class is treated
			// as an annotated POJO and served by a PojoEndpointServer.
			if (Endpoint.class.isAssignableFrom(clazz)) {
				endpoint = (Endpoint) configurator.getEndpointInstance(clazz);
			} else {
				// POJO
				endpoint = new PojoEndpointServer();
			}
		} catch (InstantiationException e) {
			// A creation failure surfaces as a ServletException after the 101 status and headers
			// were already set on the response.
			throw new ServletException(e);
		}

		HttpServletRequestImpl originalHttpServletRequest;
		// upgrade is called on the engine's own request class. When the request seen here is some
		// other implementation, the engine instance is fetched from the execution context under
		// this key instead.
		if (httpServletRequest instanceof HttpServletRequestImpl) {
			originalHttpServletRequest = (HttpServletRequestImpl) httpServletRequest;
		} else {
			originalHttpServletRequest = (HttpServletRequestImpl) ExecutionContext.getFromContextStacks("jeus.servlet.engine.request_instance");
		}

		// The handshake outcome is passed to the handler returned by upgrade; isSecure is read
		// from the request as this method sees it.
		WsHttpUpgradeHandler webSocketHttpUpgradeHandler = originalHttpServletRequest.upgrade(WsHttpUpgradeHandler.class);
		webSocketHttpUpgradeHandler.preInit(endpoint, serverEndpointConfigPerSession, serverContainer, webSocketHandShakeRequest, negotiatedExtensionsPhase2, subProtocol,
				pathParameters, httpServletRequest.isSecure());

	}

	/**
	 * Each header line is split on commas and trimmed, and the match ignores case, e.g.
	 * "keep-alive, Upgrade" contains "upgrade". An absent header yields false.
	 */
	private static boolean headerContainsToken(HttpServletRequest request, String headerName, String target) {
		Enumeration<String> headers = request.getHeaders(headerName);
		while (headers.hasMoreElements()) {
			String header = headers.nextElement();
			StringTokenizer tokenizer = new StringTokenizer(header, ",");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken().trim();
				if (target.equalsIgnoreCase(token)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns an empty list, never null, when the header is absent. StringTokenizer skips the
	 * empty token in ",,", while a blank token such as " " becomes an empty string after trim.
	 */
	private static List<String> getTokensFromHeader(HttpServletRequest httpServletRequest, String headerName) {
		List<String> result = new ArrayList<String>();

		Enumeration<String> headers = httpServletRequest.getHeaders(headerName);

		while (headers.hasMoreElements()) {
			String header = headers.nextElement();
			StringTokenizer tokenizer = new StringTokenizer(header, ",");
			while (tokenizer.hasMoreTokens()) {
				result.add(tokenizer.nextToken().trim());
			}
		}

		return result;
	}

	/**
	 * The key is hashed first, and digest(WS_ACCEPT) adds the GUID before finishing, giving
	 * Base64(SHA-1(key + GUID)). A 24-character key plus the 36-character GUID is 60 bytes in, 20
	 * digest bytes out, and 28 Base64 characters.
	 */
	private static String getWebSocketAccept(String key) throws ServletException {
		MessageDigest sha1Helper;

		try {
			sha1Helper = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			// Should never happen
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0014), e);
		}
		sha1Helper.reset();
		sha1Helper.update(key.getBytes(Constants.ISO_8859_1));

		return Base64Coder.byteArrayToBase64(sha1Helper.digest(WS_ACCEPT));
	}
}

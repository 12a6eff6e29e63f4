/*
 * Connection handler for an upgraded WebSocket request, filled in two steps: preInit stores the
 * handshake outcome, and init, given the WebConnection, builds the session and starts reading.
 * init wires a server remote endpoint onto the output stream, a WebSocketSession and a frame
 * reader onto the input stream. It then calls the endpoint's onOpen, registers the session with
 * the container, and only then installs the read listener. onError and close are package-level
 * hooks for the read listener; destroy closes the raw connection.
 */
package org.apache.tomcat.websocket.server;

import java.util.List;
import java.util.Map;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;

import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.std31.http.HttpUpgradeHandler;
import jeus.servlet.std31.http.WebConnection;
import jeus.util.logging.JeusLogger;

import org.apache.tomcat.websocket.WebSocketSession;
import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketHttpUpgradeHandler implements HttpUpgradeHandler {

	private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

	private Endpoint endpoint;
	private EndpointConfig endpointConfig;

	private WebSocketServerContainer webSocketServerContainer;
	private WebSocketHandShakeRequestImpl handshakeRequest;
	private List<Extension> negotiatedExtensions;
	private String subProtocol;
	private Map<String, String> pathParameters;
	private boolean secure;

	private WebConnection connection;
	private WebSocketSession webSocketSession;

	public WebSocketHttpUpgradeHandler() {

	}

	/**
	 * Must be called before init, which reads every field stored here.
	 */
	public void preInit(Endpoint endpoint, EndpointConfig endpointConfig, WebSocketServerContainer webSocketServerContainer,
			WebSocketHandShakeRequestImpl handshakeRequest, List<Extension> negotiatedExtensions, String subProtocol,
			Map<String, String> pathParameters, boolean secure) {
		this.endpoint = endpoint;
		this.endpointConfig = endpointConfig;
		this.webSocketServerContainer = webSocketServerContainer;
		this.handshakeRequest = handshakeRequest;
		this.negotiatedExtensions = negotiatedExtensions;
		this.subProtocol = subProtocol;
		this.pathParameters = pathParameters;
		this.secure = secure;
	}

	/**
	 * Nothing is thrown back. Any failure is logged; when a session already exists it is reported
	 * to the endpoint and closed with UNEXPECTED_CONDITION, and the connection is closed in every
	 * failure case.
	 */
	public void init(WebConnection connection) {
		this.connection = connection;

		try {
			ServletInputStreamImpl servletInputStream = (ServletInputStreamImpl) connection.getInputStream();

			WebServerOutputStream servletOutputStream = (WebServerOutputStream) (Object) connection.getOutputStream();
			servletOutputStream.prepareWriteEvent(false);

			WebSocketServerContainer webSocketServerContainer = this.webSocketServerContainer;

			WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer = new WebSocketRemoteEndpointImplServer(connection,
					servletOutputStream.getNonBlockingModeStreamHandler(), webSocketServerContainer);

			WebSocketSession webSocketSession = new WebSocketSession(endpoint, webSocketRemoteEndpointImplServer,
					webSocketServerContainer, handshakeRequest, negotiatedExtensions, subProtocol, pathParameters,
					secure, endpointConfig, "peer=" + handshakeRequest.getPeerInfo());
			this.webSocketSession = webSocketSession;

			if (logger.isLoggable(JeusMessage_WebSocketServer._0016_LEVEL)) {
				logger.log(JeusMessage_WebSocketServer._0016_LEVEL, JeusMessage_WebSocketServer._0016, webSocketSession.getLoggableId());
			}

			WebSocketFrameServer webSocketFrameServer = new WebSocketFrameServer(servletInputStream, webSocketSession);
			endpoint.onOpen(webSocketSession, endpointConfig);
			webSocketServerContainer.registerSession(endpoint, webSocketSession);
			
			// The listener is set last, so no frame is processed before onOpen has run and the
			// session is registered.
			WebSocketReadListener webSocketReadListener = new WebSocketReadListener(this, webSocketFrameServer, webSocketSession);
			servletInputStream.setReadListener(webSocketReadListener);
		} catch (Throwable th) {
			if (logger.isLoggable(JeusMessage_WebSocketServer._0029_LEVEL)) {
				logger.log(JeusMessage_WebSocketServer._0029_LEVEL, JeusMessage_WebSocketServer._0029, th);
			}
			// Before the session exists there is nothing to notify, so only the connection is
			// closed.
			if (this.webSocketSession != null) {
				try {
					onError(th);
					close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, null));
				} catch (Throwable t) {
					// the connection is closed below regardless
				}
			}
			try {
				connection.close();
			} catch (Exception e) {
				// nothing more can be done for this connection
			}
		}
	}

	public void destroy() {
		// connection is null when init never ran; the session can still be null if init failed
		// before creating it, hence the guarded log id.
		if(connection != null) {
			try {
				if (logger.isLoggable(JeusMessage_WebSocketServer._0015_LEVEL)) {
					logger.log(JeusMessage_WebSocketServer._0015_LEVEL, JeusMessage_WebSocketServer._0015, webSocketSession != null ? webSocketSession.getLoggableId() : null);
				}
				connection.close();
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_WebSocketServer._0006_LEVEL)) {
					logger.log(JeusMessage_WebSocketServer._0006_LEVEL, JeusMessage_WebSocketServer._0006, webSocketSession != null ? webSocketSession.getLoggableId() : null, e);
				}
			}
		}
	}

	void onError(Throwable throwable) {
	    // Errors reach the endpoint only while the session is still open.
	    if (webSocketSession.isOpen()) {
	    	endpoint.onError(webSocketSession, throwable);
	    }
	}

	void close(CloseReason closeReason) {
		// Closing goes through the session's onClose, not the connection directly.
		webSocketSession.onClose(closeReason);
	}

}

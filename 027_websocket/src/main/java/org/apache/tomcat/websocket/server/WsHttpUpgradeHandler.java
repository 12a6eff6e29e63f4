/*
 * Takes the negotiated handshake results in preInit and then, when the container hands over the
 * upgraded connection in init, wraps that connection's streams in a server-side remote endpoint
 * and a session. It then opens the endpoint, registers the session with the container and installs
 * a read listener built from this handler, a frame reader over the input stream and the session.
 * preInit must run before init, because init reads every field that preInit sets. onError and
 * close act on the session created in init, and destroy closes the raw connection.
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

/**
 * Processes the upgrade process for an WebSocket connections using the new
 * HTTP upgrade process introduced in Servlet 3.1.
 */
public class WsHttpUpgradeHandler implements HttpUpgradeHandler {

    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private Endpoint ep;
    private EndpointConfig endpointConfig;
    private WebSocketServerContainer wsServerContainer;
    private WebSocketHandShakeRequestImpl handshakeRequest;
    private List<Extension> negotiatedExtensions;
    private String subProtocol;
    private Map<String,String> pathParameters;
    private boolean secure;

    private WebConnection connection;
    private WebSocketSession webSocketSession;

	/**
	 * Only records the handshake outcome, because no connection exists yet, so nothing is opened
	 * or registered here.
	 */
	public void preInit(Endpoint ep, EndpointConfig endpointConfig,
			WebSocketServerContainer wsc, WebSocketHandShakeRequestImpl handshakeRequest, List<Extension> negotiated,
			String subProtocol, Map<String, String> pathParameters,
			boolean secure) {
		this.ep = ep;
		this.endpointConfig = endpointConfig;
		this.wsServerContainer = wsc;
        this.handshakeRequest = handshakeRequest;
        this.negotiatedExtensions = negotiated;
        this.subProtocol = subProtocol;
        this.pathParameters = pathParameters;
        this.secure = secure;
    }



    @Override
    public void init(WebConnection connection) {
        // Stored before anything can fail, so that both the catch block and destroy can still
        // close the connection.
        this.connection = connection;
        try {
        	// Both casts expect the container's own stream classes; any other class throws
        	// ClassCastException, which the catch below handles while no session exists yet.
        	ServletInputStreamImpl sis = (ServletInputStreamImpl)connection.getInputStream();
			WebServerOutputStream sos = (WebServerOutputStream)(Object)connection.getOutputStream();
			sos.prepareWriteEvent(false);

			WebSocketServerContainer serverContainer = wsServerContainer;
			
            WebSocketRemoteEndpointImplServer wsRemoteEndpointServer =
                    new WebSocketRemoteEndpointImplServer(connection, sos.getNonBlockingModeStreamHandler(), serverContainer);
            WebSocketSession wsSession = new WebSocketSession(
                    ep, wsRemoteEndpointServer, serverContainer, handshakeRequest,
                    negotiatedExtensions, subProtocol, pathParameters, secure,
                    endpointConfig, "peer=" + handshakeRequest.getPeerInfo());

            // Set before onOpen, registration and listener setup, so a failure in any of them
            // takes the session branch of the catch: the endpoint is told of the error and the
            // session closes with UNEXPECTED_CONDITION.
            this.webSocketSession = wsSession;
            if (logger.isLoggable(JeusMessage_WebSocketServer._0016_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0016_LEVEL, JeusMessage_WebSocketServer._0016, wsSession.getLoggableId());
            }
            WebSocketFrameServer wsFrame =
                    new WebSocketFrameServer(sis, wsSession);

            // The endpoint is opened and the session registered before the read listener is
            // installed, which is the last step.
            ep.onOpen(wsSession, endpointConfig);
            serverContainer.registerSession(ep, wsSession);
            sis.setReadListener(new WebSocketReadListener(this, wsFrame, wsSession));
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0029_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0029_LEVEL, JeusMessage_WebSocketServer._0029, t);
            }
            // A failure before the session field is set, such as a bad stream cast, leaves it
            // null, so only the raw connection is closed, and any error from that close is logged
            // and dropped.
            if (webSocketSession != null) {
                onError(t);
                close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, null));
            } else {
                try {
                    connection.close();
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_WebSocketServer._0029_LEVEL)) {
                        logger.log(JeusMessage_WebSocketServer._0029_LEVEL, JeusMessage_WebSocketServer._0029, e);
                    }
                }
            }
        }

    }


    @Override
    public void destroy() {
        // The connection is null when init never ran, and then there is nothing to close.
        if (connection != null) {
            try {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0015_LEVEL)) {
                    // The session may be null here if init failed before creating it, so a null id
                    // is logged.
                    logger.log(JeusMessage_WebSocketServer._0015_LEVEL, JeusMessage_WebSocketServer._0015, webSocketSession == null ? null : webSocketSession.getLoggableId());
                }
                connection.close();
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0006_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0006_LEVEL, JeusMessage_WebSocketServer._0006, webSocketSession == null ? null : webSocketSession.getLoggableId(), e);
                }
            }
        }
    }


    void onError(Throwable throwable) {
        // The endpoint's error callback is skipped once the session is no longer open.
        if (webSocketSession.isOpen()) {
            ep.onError(webSocketSession, throwable);
        }

    }


    /**
     * Requires init to have created the session, since the close reason is passed straight to it.
     */
    void close(CloseReason cr) {
        webSocketSession.onClose(cr);
    }
}

/*
 * Read callback on the upgraded input stream that feeds data to the frame reader and turns read
 * failures into session closes. A WebSocketIOException supplies its own close reason. End of
 * stream and other I/O errors close with CLOSED_ABNORMALLY, and only the general I/O errors also
 * notify the endpoint through onError. When all data has been read, the session closes normally.
 */
package org.apache.tomcat.websocket.server;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;

import javax.websocket.CloseReason;

import jeus.servlet.std31.ReadListener;
import jeus.util.logging.JeusLogger;

import org.apache.tomcat.websocket.WebSocketIOException;
import org.apache.tomcat.websocket.WebSocketSession;
import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketServer;

class WebSocketReadListener implements ReadListener {

	private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

	private final WsHttpUpgradeHandler webSocketHttpUpgradeHandler;
	private final WebSocketFrameServer webSocketFrameServer;
	private final WebSocketSession webSocketSession;

	WebSocketReadListener(WsHttpUpgradeHandler webSocketHttpUpgradeHandler, WebSocketFrameServer webSocketFrameServer, WebSocketSession webSocketSession) {
		this.webSocketHttpUpgradeHandler = webSocketHttpUpgradeHandler;
		this.webSocketFrameServer = webSocketFrameServer;
		this.webSocketSession = webSocketSession;
	}

	@Override
	public void onDataAvailable() {
		try {
			webSocketFrameServer.onDataAvailable();
		} catch (WebSocketIOException e) {
			if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
				logger.log(JeusMessage_WebSocketServer._0013_LEVEL, JeusMessage_WebSocketServer._0013, webSocketSession.getLoggableId(), e);
			}
			webSocketHttpUpgradeHandler.close(e.getCloseReason());
		} catch (EOFException eof) {
			if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
				logger.log(JeusMessage_WebSocketServer._0013_LEVEL, JeusMessage_WebSocketServer._0013, webSocketSession.getLoggableId(), eof);
			}
			CloseReason closeReason = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, eof.getMessage());
			webSocketHttpUpgradeHandler.close(closeReason);
		} catch (IOException ioe) {
			if (logger.isLoggable(JeusMessage_WebSocketServer._0014_LEVEL)) {
				logger.log(JeusMessage_WebSocketServer._0014_LEVEL, JeusMessage_WebSocketServer._0014, webSocketSession.getLoggableId(), ioe);
			}
			// Goes through this listener's onError, which logs the failure again and forwards it
			// to the handler, before closing.
			onError(ioe);
			CloseReason closeReason = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, ioe.getMessage());
			webSocketHttpUpgradeHandler.close(closeReason);
		}
	}

	@Override
	public void onAllDataRead() throws IOException {
		// The end of input closes the session with NORMAL_CLOSURE and no reason phrase.
		webSocketHttpUpgradeHandler.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, null));
	}

	@Override
	public void onError(Throwable t) {
		// At FINE the full stack trace is logged; otherwise only the message is logged, at the
		// message's own level.
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, JeusMessage_WebSocketServer._0018, this.getClass().getSimpleName(), t.toString(), t);
		} else if (logger.isLoggable(JeusMessage_WebSocketServer._0018_LEVEL)) {
			logger.log(JeusMessage_WebSocketServer._0018_LEVEL, JeusMessage_WebSocketServer._0018, this.getClass().getSimpleName(), t.toString());
		}
		webSocketHttpUpgradeHandler.onError(t);
	}
}

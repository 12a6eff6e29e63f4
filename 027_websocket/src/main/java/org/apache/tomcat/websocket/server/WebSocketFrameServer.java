/*
 * Server-side frame reader that drains incoming WebSocket frames whenever the servlet input stream
 * signals data. Each onDataAvailable call processes one frame at a time in a loop until the
 * session closes or the stream reports no ready data, so one callback may handle several frames.
 */
package org.apache.tomcat.websocket.server;

import java.io.IOException;

import javax.servlet.ServletInputStream;

import jeus.servlet.engine.io.ServletInputStreamImpl;

import org.apache.tomcat.websocket.WebSocketFrameBase;
import org.apache.tomcat.websocket.WebSocketSession;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketFrameServer extends WebSocketFrameBase {

	private final ServletInputStreamImpl servletInputStream;

	public WebSocketFrameServer(ServletInputStream servletInputStream, WebSocketSession webSocketSession) {
		super(webSocketSession, servletInputStream);
		// The stream must be the engine's ServletInputStreamImpl, whose isReady drives the read
		// loop; any other stream type fails this cast.
		this.servletInputStream = (ServletInputStreamImpl) servletInputStream;
	}

	public void onDataAvailable() throws IOException {
		if (logger.isLoggable(JeusMessage_WebSocketServer._0017_LEVEL)) {
			logger.log(JeusMessage_WebSocketServer._0017_LEVEL, JeusMessage_WebSocketServer._0017,
					webSocketSession.getLoggableId());
		}
		while(isOpen() && servletInputStream.isReady()) {
			processFrame();
		}
	}

	@Override
	protected boolean isMasked() {
		// Incoming frames here come from clients, which mask their frames, so this reader always
		// reports masking.
		return true;
	}
}

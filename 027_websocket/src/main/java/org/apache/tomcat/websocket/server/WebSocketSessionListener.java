package org.apache.tomcat.websocket.server;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Closes the authenticated WebSocket sessions of an HTTP session when that HTTP session is destroyed.
 */
public class WebSocketSessionListener implements HttpSessionListener {
    private final WebSocketServerContainer wsServerContainer;

    public WebSocketSessionListener(WebSocketServerContainer wsServerContainer) {
        this.wsServerContainer = wsServerContainer;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        // Closes every authenticated WebSocket session tied to this HTTP session with a
        // policy-violation reason.
        wsServerContainer.closeAuthenticatedSession(se.getSession().getId());
    }
}

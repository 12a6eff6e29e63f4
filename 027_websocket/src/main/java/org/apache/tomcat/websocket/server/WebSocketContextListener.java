package org.apache.tomcat.websocket.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Destroys the context's WebSocket server container when the context is destroyed, which closes
 * its open sessions.
 */
public class WebSocketContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        Object container = sce.getServletContext().getAttribute(ServerConstants.SERVER_CONTAINER_SERVLET_CONTEXT_ATTRIBUTE);
        if (container instanceof WebSocketServerContainer) {
            ((WebSocketServerContainer) container).destroy();
        }
    }
}

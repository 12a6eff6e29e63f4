/*
 * Returns a new client-side container on each call, so each caller gets its own session tracking.
 */
package org.apache.tomcat.websocket;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

public class WebSocketContainerProvider extends ContainerProvider {
    @Override
    protected WebSocketContainer getContainer() {
        return new WebSocketContainerImpl(false);
    }
}

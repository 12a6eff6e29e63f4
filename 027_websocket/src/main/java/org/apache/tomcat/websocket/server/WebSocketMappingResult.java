package org.apache.tomcat.websocket.server;

import java.util.Map;

import javax.websocket.server.ServerEndpointConfig;

/**
 * The endpoint config that a request path maps to, with the path parameters the match gave.
 */
class WebSocketMappingResult {

    private final ServerEndpointConfig config;
    private final Map<String, String> pathParams;

    WebSocketMappingResult(ServerEndpointConfig config, Map<String, String> pathParams) {
        this.config = config;
        this.pathParams = pathParams;
    }

    ServerEndpointConfig getConfig() {
        return config;
    }

    Map<String, String> getPathParams() {
        return pathParams;
    }
}

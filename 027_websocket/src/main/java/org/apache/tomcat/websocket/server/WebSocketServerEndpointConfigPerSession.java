/*
 * Wraps a deployed endpoint config for one session. Every getter passes through to the wrapped
 * config except getUserProperties. That one returns a map filled from the config's properties at
 * construction time. Puts and removes on that map stay with this session. Values already present
 * when the session started are the same objects the config holds, since the copy is shallow.
 */
package org.apache.tomcat.websocket.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

/**
 * One session's view of a deployed endpoint config: it shares everything but the user
 * properties, which start as a copy of the config's, so what one session stores there is its own.
 */
class WebSocketServerEndpointConfigPerSession implements ServerEndpointConfig {

    private final ServerEndpointConfig perEndpointConfig;
    private final Map<String, Object> userProperties;

    WebSocketServerEndpointConfigPerSession(ServerEndpointConfig perEndpointConfig) {
        this.perEndpointConfig = perEndpointConfig;
        // ConcurrentHashMap rejects null keys and values. A config whose user properties hold a
        // null therefore makes this constructor throw NullPointerException.
        this.userProperties = new ConcurrentHashMap<>(perEndpointConfig.getUserProperties());
    }

    @Override
    public List<Class<? extends Encoder>> getEncoders() {
        // Encoders, decoders, path, subprotocols, extensions and configurator are all the wrapped
        // config's own objects, shared by every session created from it.
        return perEndpointConfig.getEncoders();
    }

    @Override
    public List<Class<? extends Decoder>> getDecoders() {
        return perEndpointConfig.getDecoders();
    }

    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    @Override
    public Class<?> getEndpointClass() {
        return perEndpointConfig.getEndpointClass();
    }

    @Override
    public String getPath() {
        return perEndpointConfig.getPath();
    }

    @Override
    public List<String> getSubprotocols() {
        return perEndpointConfig.getSubprotocols();
    }

    @Override
    public List<Extension> getExtensions() {
        return perEndpointConfig.getExtensions();
    }

    @Override
    public Configurator getConfigurator() {
        return perEndpointConfig.getConfigurator();
    }
}

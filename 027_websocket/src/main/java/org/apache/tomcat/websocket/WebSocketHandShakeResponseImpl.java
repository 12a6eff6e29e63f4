/*
 * Holds the header map of a WebSocket handshake response. The no-argument constructor starts from
 * an empty HashMap, and getHeaders returns the stored map object itself, so header changes made
 * through it are kept by this response.
 */
package org.apache.tomcat.websocket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;

public class WebSocketHandShakeResponseImpl implements HandshakeResponse {

    private final Map<String, List<String>> headers;

    public WebSocketHandShakeResponseImpl() {
        this(new HashMap<String,List<String>>());
    }

    public WebSocketHandShakeResponseImpl(
            Map<String, List<String>> headers) {

        // Ensure that the headers are case-insensitive
        this.headers = new CaseInsensitiveHeaderNameMap(headers, false);
    }


    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}

/*
 * Lets a WebSocket close code and phrase travel inside an ordinary IOException. The exception
 * message is the CloseReason's string form, so a null reason throws NullPointerException in the
 * constructor.
 */
package org.apache.tomcat.websocket;

import java.io.IOException;

import javax.websocket.CloseReason;

/**
 * IOException that carries the CloseReason describing the failure.
 */
public class WebSocketIOException extends IOException {

    private static final long serialVersionUID = 20130411L;

    private final CloseReason closeReason;

    public WebSocketIOException(CloseReason closeReason) {
        super(closeReason.toString());
        this.closeReason = closeReason;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }
}

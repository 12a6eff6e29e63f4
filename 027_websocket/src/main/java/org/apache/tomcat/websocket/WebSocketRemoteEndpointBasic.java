/*
 * Maps the standard blocking RemoteEndpoint calls onto WebSocketRemoteEndpointImplBase's
 * synchronous methods. Whole-message sends are partial sends with isLast fixed to true, so
 * sendText(s) behaves like sendText(s, true). The stream and writer are requested from base with a
 * null argument, and any exception from sendObject, including EncodeException, passes up
 * unchanged. The constructor is package-private, so instances are created only within this
 * package.
 */
package org.apache.tomcat.websocket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;

import javax.websocket.EncodeException;
import javax.websocket.RemoteEndpoint;

public class WebSocketRemoteEndpointBasic extends WebSocketRemoteEndpointBase implements RemoteEndpoint.Basic {

    WebSocketRemoteEndpointBasic(WebSocketRemoteEndpointImplBase base) {
        super(base);
    }
    
    @Override
    public void sendText(String text) throws IOException {
        base.sendTextSync(text,true);
    }

    @Override
    public void sendBinary(ByteBuffer data) throws IOException {
        base.sendBinarySync(data,true);
    }
    
    @Override
    public void sendText(String partialMessage, boolean isLast) throws IOException {
        base.sendTextSync(partialMessage,isLast);
    }
    
    @Override
    public void sendBinary(ByteBuffer partialByte, boolean isLast) throws IOException {
        base.sendBinarySync(partialByte,isLast);
    }
    
    @Override
    public OutputStream getSendStream() throws IOException {
        return base.getSendStream(null);
    }
    
    @Override
    public Writer getSendWriter() throws IOException {
        return base.getSendWriter(null);
    }
    
    @Override
    public void sendObject(Object data) throws IOException, EncodeException {
        base.sendObjectSync(data);
    }

}

/*
 * Maps the standard asynchronous RemoteEndpoint calls onto the shared
 * WebSocketRemoteEndpointImplBase, forwarding each one straight to base. The Future-returning
 * variants pass a null SendHandler, and the handler variants discard base's return value. Send
 * timeout reads and writes also go to base, so they are shared with any other wrapper built over
 * the same base.
 */
package org.apache.tomcat.websocket;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;

public class WebSocketRemoteEndpointAsync extends WebSocketRemoteEndpointBase implements RemoteEndpoint.Async {

    public WebSocketRemoteEndpointAsync(WebSocketRemoteEndpointImplBase base) {
        super(base);
    }

    @Override
    public long getSendTimeout() {
        return base.getSendTimeout();
    }

    @Override
    public void setSendTimeout(long timeoutmillis) {
        base.setSendTimeout(timeoutmillis);
    }
    
    @Override
    public void sendText(String text, SendHandler handler) {
        base.sendTextAsync(text, handler);
    }
    
    @Override
    public Future<Void> sendText(String text) {
        return base.sendTextAsync(text,null);
    }
    
    @Override
    public Future<Void> sendBinary(ByteBuffer data) {
        return base.sendBinaryAsync(data,null);
    }
    
    @Override
    public void sendBinary(ByteBuffer data, SendHandler handler) {
        base.sendBinaryAsync(data,handler);
    }
    
    @Override
    public Future<Void> sendObject(Object data) {
        return base.sendObjectAsync(data,null);
    }
    
    @Override
    public void sendObject(Object data, SendHandler handler) {
        base.sendObjectAsync(data,handler);
    }
    
}

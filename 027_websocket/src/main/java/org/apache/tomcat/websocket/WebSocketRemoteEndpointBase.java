package org.apache.tomcat.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.websocket.RemoteEndpoint;

/**
 * This class provides the high level API for WebSocket I/O. 
 * <p>
 * The common {@link javax.websocket.RemoteEndpoint} operations are
 * delegated to the underlying {@link WebSocketRemoteEndpointImplBase}.
 */
public abstract class WebSocketRemoteEndpointBase implements RemoteEndpoint {
    
    /**
     * Several API views, such as the basic and async endpoints, can wrap the same base. Batching,
     * ping and pong go through it, so batching state is shared between them.
     */
    WebSocketRemoteEndpointImplBase base;
    
    protected WebSocketRemoteEndpointBase(WebSocketRemoteEndpointImplBase base) {
        this.base = base;
    }
    
    @Override
    public void flushBatch() throws IOException {
        base.flushBatch();
    }

    @Override
    public boolean getBatchingAllowed() {
        return base.getBatchingAllowed();
    }

    @Override
    public void sendPing(ByteBuffer applicationData) throws IOException, IllegalArgumentException {
        base.sendPing(applicationData);
    }
    
    @Override
    public void sendPong(ByteBuffer applicationData) throws IOException, IllegalArgumentException {
        base.sendPong(applicationData);
    }

    @Override
    public void setBatchingAllowed(boolean allowed) throws IOException {
        base.setBatchingAllowed(allowed);
    }
    
}

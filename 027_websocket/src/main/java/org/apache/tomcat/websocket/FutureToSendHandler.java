/*
 * Serves as both the SendHandler for a send and the Future returned to the caller, so the caller
 * can block on the outcome. onResult stores the SendResult and releases a latch with a count of
 * one. get waits on that latch while registered with the WebSocketSession, then turns a failed
 * result into an ExecutionException. Cancellation is not supported: cancel always returns false.
 */
package org.apache.tomcat.websocket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketRemoteEndpoint;

/**
 * use blocking method.
 */
class FutureToSendHandler implements Future<Void>, SendHandler {

    private final CountDownLatch latch = new CountDownLatch(1);
    private final WebSocketSession webSocketSession;
    /**
     * Written before the latch is counted down, so a thread that passes await sees it.
     */
    private volatile SendResult result;

    public FutureToSendHandler(WebSocketSession webSocketSession) {
        this.webSocketSession = webSocketSession;
    }

    @Override
    public void onResult(SendResult result) {
        if (WebSocketRemoteEndpointImplBase.logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0022_LEVEL)) {
            WebSocketRemoteEndpointImplBase.logger.log(JeusMessage_WebSocketRemoteEndpoint._0022_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0022,
                    this.getClass().getName(), result.isOK() ? result.isOK() : result.getException());
        }
        this.result = result;
        latch.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        // True once onResult has run, because only onResult counts the latch down.
        return latch.getCount() == 0;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        try {
            // The future is registered with the session only for the duration of the wait; the
            // finally block unregisters it even when await is interrupted.
            webSocketSession.registerFuture(this);
            latch.await();
        } finally {
            webSocketSession.unregisterFuture(this);
        }
        SendResult sr = result;
        if (sr.getException() != null) {
            throw new ExecutionException(sr.getException());
        }
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        boolean retval;
        try {
            webSocketSession.registerFuture(this);
            retval = latch.await(timeout, unit);
        } finally {
            webSocketSession.unregisterFuture(this);
        }
        // Example: get(2, SECONDS) with no result after 2 s throws TimeoutException. A later
        // onResult still releases the latch.
        if (!retval) {
            throw new TimeoutException();
        }
        SendResult sr = result;
        if (sr.getException() != null) {
            throw new ExecutionException(sr.getException());
        }
        return null;
    }
}

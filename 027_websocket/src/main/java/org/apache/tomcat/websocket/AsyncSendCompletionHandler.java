/*
 * Bridges the completion of an asynchronous write to a javax.websocket SendHandler, and can also
 * enforce the endpoint's send timeout. The caller stores the write's Future with setAsyncFuture
 * and may call doTimeoutAction, which schedules an AsyncTimeoutWork on the shared scheduled pool.
 * completed and failed are called by the I/O layer, and the timeout task calls
 * callSendHandlerFailed after cancelling that Future. Each of these paths builds a SendResult and
 * passes this object to the executor, whose thread runs run() to call the SendHandler. completed
 * and failed cancel the pending timeout first, so a finished send is not later reported as timed
 * out.
 */
package org.apache.tomcat.websocket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import jeus.util.concurrent.CompletionHandler;
import jeus.util.logging.JeusLogger;

import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketRemoteEndpoint;
import org.apache.tomcat.websocket.server.WebSocketRemoteEndpointImplServer;

public class AsyncSendCompletionHandler implements CompletionHandler<Void>, Runnable {

    protected static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.remote");
    private final SendHandler handler;
    private final ExecutorService executor;
    private final WebSocketRemoteEndpointImplServer endpoint;
    /**
     * Written on the completing thread before executor.execute; the hand-off to the executor makes
     * the value visible to run() on the executor thread.
     */
    private SendResult sendResult;

    private ScheduledThreadPoolExecutor asyncTimeoutProcessorPool;
    /**
     * Non-null only while a timeout task is pending. doTimeoutAction checks it so it never
     * schedules twice, and removeFromTimeOutThreadPool resets it to null.
     */
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Volatile because the timeout task reads it on a pool thread. It must be set before the send
     * timeout elapses, since AsyncTimeoutWork dereferences it.
     */
    private volatile Future<Void> asyncFuture;

    public AsyncSendCompletionHandler(SendHandler handler, ExecutorService executor,
                                      WebSocketRemoteEndpointImplServer endpoint, ScheduledThreadPoolExecutor asyncTimeoutProcessorPool) {
        this.handler = handler;
        this.executor = executor;
        this.endpoint = endpoint;
        this.asyncTimeoutProcessorPool = asyncTimeoutProcessorPool;
    }

    /**
     * With no SendHandler the result is dropped. Otherwise run() executes on an executor thread,
     * so the thread completing the I/O does not run the handler.
     */
    private void onResult() {
        if (handler != null) {
            executor.execute(this);
        }
    }

    @Override
    public void completed(Void result) {
        // Cancels the timeout before reporting, so the timeout task cannot also report this send.
        removeFromTimeOutThreadPool();
        sendResult = new SendResult();
        onResult();
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0030_LEVEL))
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0030_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0030,
                    Thread.currentThread().getName());
    }

    @Override
    public void failed(Throwable exc) {
        removeFromTimeOutThreadPool();
        callSendHandlerFailed(exc);
    }

    private void callSendHandlerFailed(Throwable exc) {
        // Shared by failed() and by AsyncTimeoutWork, which passes a TimeoutException.
        sendResult = new SendResult(exc);
        onResult();
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0031_LEVEL))
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0031_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0031,
                    Thread.currentThread().getName(), exc);
    }

    @Override
    public void run() {
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0022_LEVEL)) {
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0022_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0022, handler.getClass(),
                    sendResult.isOK(), sendResult.getException());
        }
        // Catches Throwable so a failing handler is logged on the executor thread instead of
        // propagating out of run().
        try {
            handler.onResult(sendResult);
        } catch (Throwable t) {
            // Protect against coding errors in the Handler implementation
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0027_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0027, handler.getClass(), t);
        }
    }

    public Future<Void> getAsyncFuture() {
        return this.asyncFuture;
    }

    public void setAsyncFuture(Future<Void> asyncFuture) {
        this.asyncFuture = asyncFuture;
    }

    public WebSocketRemoteEndpointImplServer getEndpoint() {
        return this.endpoint;
    }

    public void doTimeoutAction() {
        // With a send timeout of 5000, the task runs 5000 ms later unless removed first. A value
        // of 0 or less schedules nothing.
        long timeout = endpoint.getSendTimeout();
        // Only schedule a timeout action if one is not already scheduled
        if (timeout > 0 && scheduledFuture == null) {
            scheduledFuture = asyncTimeoutProcessorPool.schedule(new AsyncTimeoutWork(this), timeout, TimeUnit.MILLISECONDS);
        }
    }

    /*package*/void removeFromTimeOutThreadPool() {
        if (scheduledFuture != null) {
            // cancel(false) does not interrupt a timeout task that is already running. After a
            // successful cancel the task is also taken out of the pool's queue, because
            // ScheduledThreadPoolExecutor otherwise keeps cancelled tasks queued until their delay
            // expires.
            boolean cancelled = scheduledFuture.cancel(false);
            if (cancelled && scheduledFuture instanceof RunnableScheduledFuture) {
                asyncTimeoutProcessorPool.remove((RunnableScheduledFuture<?>) scheduledFuture);
            }
            scheduledFuture = null;
        }
    }

    /**
     * The task that triggers the timeout action if the timeout occurs before the
     * send completes asynchronously.
     */
    private static class AsyncTimeoutWork implements Runnable {
        private final AsyncSendCompletionHandler completionHandler;

        private AsyncTimeoutWork(AsyncSendCompletionHandler completionHandler) {
            this.completionHandler = completionHandler;
        }

        @Override
        public void run() {
            // cancel(true) succeeds only while the write is still unfinished; only then does the
            // handler get a TimeoutException. If it fails, the write has already completed and
            // completed() or failed() reports it.
            if (completionHandler.getAsyncFuture().cancel(true)) {
                if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0028_LEVEL)) {
                    logger.log(JeusMessage_WebSocketRemoteEndpoint._0028_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0028,
                            Thread.currentThread().getName());
                }
                completionHandler.callSendHandlerFailed(new TimeoutException());
            } else {
                if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0029_LEVEL)) {
                    logger.log(JeusMessage_WebSocketRemoteEndpoint._0029_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0029,
                            Thread.currentThread().getName());
                }
            }
        }
    }
}

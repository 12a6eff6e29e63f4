/*
 * Server-side sender that writes outgoing WebSocket frames through the engine's non-blocking NIO
 * stream handler. The send timeout, batching size, async callback executor and timeout pool are
 * taken from the server container once, at construction. An asynchronous write attaches its future
 * to the completion handler, which starts its timeout handling when the write has not finished at
 * once. Closing closes the underlying WebConnection.
 */
package org.apache.tomcat.websocket.server;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.websocket.SendHandler;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.std31.http.WebConnection;

import org.apache.tomcat.websocket.AsyncSendCompletionHandler;
import org.apache.tomcat.websocket.WebSocketRemoteEndpointImplBase;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketRemoteEndpointImplServer extends WebSocketRemoteEndpointImplBase {

	private final WebConnection connection;
	private final ExecutorService asyncSendHandlerExecutor;
	private final long blockingSendTimeoutInMillis;
	private final int batchingBufferSize;
	private final NIOStreamHandler nonBlockingModeStreamHandler;
	private final ScheduledThreadPoolExecutor timeoutProcessorPool;

	private volatile long timeoutExpiry = -1;

	public WebSocketRemoteEndpointImplServer(WebConnection connection, NIOStreamHandler nonBlockingModeStreamHandler, WebSocketServerContainer serverContainer) {
		super(serverContainer.getBlockingSendTimeoutInMillis());
		this.connection = connection;
		this.nonBlockingModeStreamHandler = nonBlockingModeStreamHandler;
		this.asyncSendHandlerExecutor = serverContainer.getAsyncSendHandlerExecutor();
		this.blockingSendTimeoutInMillis = serverContainer.getBlockingSendTimeoutInMillis();
		this.batchingBufferSize = serverContainer.getBatchingBufferSize();
		this.timeoutProcessorPool = serverContainer.getWebSocketTimeoutProcessorPool();
	}

	@Override
	public AsyncSendCompletionHandler generateCompletionHandler(SendHandler handler) {
		return new AsyncSendCompletionHandler(handler, asyncSendHandlerExecutor, this, timeoutProcessorPool);
	}

	@Override
	protected long getBlockingSendTimeout() {
		return blockingSendTimeoutInMillis;
	}

	@Override
	public int getBatchingBufferSize() {
		return batchingBufferSize;
	}

	@Override
	protected boolean isMasked() {
		// Server-to-client frames are sent unmasked.
		return false;
	}

	@Override
	protected Future<Void> writeByNIOStreamHandler(Buffer[] buffer, long timeout, AsyncSendCompletionHandler sendCompletionHandler) throws IOException {
		// The total payload is summed only when logging is on, e.g. buffers with 2 and 125 bytes
		// remaining log 127.
		if(logger.isLoggable(JeusMessage_WebSocketServer._0022_LEVEL)) {
			long size = 0;
			for(Buffer element : buffer) {
				size += element.remaining();
			}
			logger.log(JeusMessage_WebSocketServer._0022_LEVEL, JeusMessage_WebSocketServer._0022, timeout, size, webSocketSession.getLoggableId());
		}
		// The long timeout is narrowed to int for the stream handler.
		Future<Void> result = nonBlockingModeStreamHandler.write(buffer, (int) timeout, false, sendCompletionHandler);
		// With a null handler, the future is just returned to the caller. With a handler, the
		// future is attached first so the timeout action can reach it, and the timeout is armed
		// only if the write is still pending.
		if(sendCompletionHandler != null) {
			sendCompletionHandler.setAsyncFuture(result);
			if(!result.isDone()) {
				sendCompletionHandler.doTimeoutAction();
			}
		}
		return result;
	}

	@Override
	protected void doClose() {
		// Close failures are logged, not thrown, so doClose never throws.
		try {
			connection.close();

			if (logger.isLoggable(JeusMessage_WebSocketServer._0023_LEVEL)) {
				logger.log(JeusMessage_WebSocketServer._0023_LEVEL, JeusMessage_WebSocketServer._0023, webSocketSession.getLoggableId());
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_WebSocketServer._0004_LEVEL)) {
				logger.log(JeusMessage_WebSocketServer._0004_LEVEL, JeusMessage_WebSocketServer._0004, webSocketSession.getLoggableId(), e);
			}
		}
	}

	protected long getTimeoutExpiry() {
		return timeoutExpiry;
	}

	/**
	 * A write that outlives its timeout closes the whole endpoint through close(), not just the
	 * pending write.
	 */
	protected void onTimeout() {
		// Timeout when writing data, shut the connection down
		close();
	}
}

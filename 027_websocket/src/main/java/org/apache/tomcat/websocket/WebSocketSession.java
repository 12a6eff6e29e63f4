/*
 * Keeps the state of one WebSocket connection for both the application and the frame reader. The
 * constructor copies the handshake data, picks the map behind the user properties, and binds the
 * remote endpoint to this session. Handlers are sorted into text, binary and pong slots; types
 * other than String and ByteBuffer are wrapped so that decoders convert the message first. The
 * frame reader reads those slots through package getters. State changes run under stateLock, and
 * moving to CLOSED fails every registered pending send.
 */
package org.apache.tomcat.websocket;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Decoder;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.RemoteEndpoint;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketSession;
import org.apache.tomcat.websocket.server.DistributedWebSocketSessionMap;
import org.apache.tomcat.websocket.server.WebSocketHandShakeRequestImpl;
import org.apache.tomcat.websocket.server.WebSocketServerContainer;

/**
 * One WebSocket connection as its endpoint sees it. The session is OPEN until either side sends a
 * close frame: a local close sends one and waits in OUTPUT_CLOSED for the peer's, a close from the
 * peer is answered; then it is CLOSED and the connection is closed. The endpoint's onClose is called
 * once, when the first close frame is sent or received.
 */
public class WebSocketSession implements Session {

    private static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.SESSION);

    /**
     * OPEN can move to OUTPUT_CLOSED or CLOSED, and OUTPUT_CLOSED only to CLOSED; no transition
     * ever goes back.
     */
    private enum State { OPEN, OUTPUT_CLOSED, CLOSED }

    private final Endpoint localEndpoint;
    /**
     * Backs both the basic and async views; it sends close frames and is closed when the session
     * reaches CLOSED.
     */
    private final WebSocketRemoteEndpointImplBase wsRemoteEndpoint;
    private final RemoteEndpoint.Async remoteEndpointAsync;
    private final RemoteEndpoint.Basic remoteEndpointBasic;
    private final WebSocketContainerImpl webSocketContainer;
    private final URI requestUri;
    private final Map<String, List<String>> requestParameterMap;
    private final String queryString;
    private final Principal userPrincipal;
    private final String httpSessionId;
    private final List<Extension> negotiatedExtensions;
    private final String subProtocol;
    private final Map<String, String> pathParameters;
    private final boolean secure;
    private final EndpointConfig endpointConfig;
    private final String id;
    private final String loggableId;
    private final Map<String, Object> userProperties;
    /**
     * Pending async sends. A concurrent set, so senders can add and remove entries while onClose
     * iterates over it.
     */
    private final Set<FutureToSendHandler> futures = ConcurrentHashMap.newKeySet();
    /**
     * Guards state transitions and the handler slots.
     */
    private final Object stateLock = new Object();

    /**
     * Volatile because isOpen, checkState and checkExpiration read it without the lock.
     */
    private volatile State state = State.OPEN;
    /**
     * Milliseconds of the last read, refreshed by the frame reader and compared in
     * checkExpiration.
     */
    private volatile long lastActive = System.currentTimeMillis();
    private volatile long maxIdleTimeout;
    private volatile int maxBinaryMessageBufferSize;
    private volatile int maxTextMessageBufferSize;
    /**
     * Built lazily by getDecoders under the session's own monitor, not stateLock.
     */
    private List<Decoder> decoders;

    /** Handlers as the frames use them (text and binary given as String and ByteBuffer). */
    private volatile MessageHandler textMessageHandler;
    private volatile MessageHandler binaryMessageHandler;
    private volatile MessageHandler.Whole<PongMessage> pongMessageHandler;
    /** Handlers as the application added them. */
    private MessageHandler textHandlerAdded;
    private MessageHandler binaryHandlerAdded;

    /**
     * Buffer sizes, idle timeout and send timeout start from the container's defaults and can be
     * changed later through the setters.
     */
    public WebSocketSession(Endpoint localEndpoint, WebSocketRemoteEndpointImplBase wsRemoteEndpoint,
            WebSocketContainerImpl webSocketContainer, WebSocketHandShakeRequestImpl handshakeRequest,
            List<Extension> negotiatedExtensions, String subProtocol, Map<String, String> pathParameters,
            boolean secure, EndpointConfig endpointConfig, String loggableInfo) throws DeploymentException {
        this.localEndpoint = localEndpoint;
        this.wsRemoteEndpoint = wsRemoteEndpoint;
        this.webSocketContainer = webSocketContainer;
        this.requestUri = handshakeRequest.getRequestURI();
        this.requestParameterMap = handshakeRequest.getParameterMap();
        this.queryString = handshakeRequest.getQueryString();
        this.userPrincipal = handshakeRequest.getUserPrincipal();
        this.httpSessionId = handshakeRequest.getHttpSessionId();
        this.negotiatedExtensions = negotiatedExtensions;
        this.subProtocol = subProtocol;
        // An empty map stands in for null, so getPathParameters never returns null.
        this.pathParameters = pathParameters == null ? Collections.emptyMap() : pathParameters;
        this.secure = secure;
        this.endpointConfig = endpointConfig;
        this.id = webSocketContainer.generateSessionId();
        // Example: id "5" with info "x" gives "5(x)", which is used in logs and toString.
        this.loggableId = id + "(" + loggableInfo + ")";
        this.maxIdleTimeout = webSocketContainer.getDefaultMaxSessionIdleTimeout();
        this.maxBinaryMessageBufferSize = webSocketContainer.getDefaultMaxBinaryMessageBufferSize();
        this.maxTextMessageBufferSize = webSocketContainer.getDefaultMaxTextMessageBufferSize();

        WebSession webSession = null;
        // A distributed map is used only when the container is a server container with distributed
        // sessions enabled and the handshake has a web session.
        if (webSocketContainer instanceof WebSocketServerContainer
                && ((WebSocketServerContainer) webSocketContainer).isDistributedSessionEnabled()) {
            webSession = handshakeRequest.getWebSession();
        }
        if (webSession != null) {
            this.userProperties = new DistributedWebSocketSessionMap(webSession, endpointConfig.getUserProperties(),
                    id, handshakeRequest.getContextPathAdjusted(),
                    ((WebSocketServerContainer) webSocketContainer).isUseWriteThroughPolicyForDistributedSession());
        } else {
            // A concurrent copy of the config's properties, so changes made through the session do
            // not reach the config's map.
            this.userProperties = new ConcurrentHashMap<>(endpointConfig.getUserProperties());
        }

        // The remote endpoint must know its session before the basic and async views are built
        // around it.
        wsRemoteEndpoint.setWebSocketSession(this);
        wsRemoteEndpoint.setSendTimeout(webSocketContainer.getDefaultAsyncSendTimeout());
        wsRemoteEndpoint.setEncoders(endpointConfig);
        this.remoteEndpointBasic = new WebSocketRemoteEndpointBasic(wsRemoteEndpoint);
        this.remoteEndpointAsync = new WebSocketRemoteEndpointAsync(wsRemoteEndpoint);
    }

    // ------------------------------------------------------------ handlers

    @Override
    public void addMessageHandler(MessageHandler handler) throws IllegalStateException {
        Class<?> type = Util.getMessageType(handler);
        // A type that Util cannot determine from the handler is refused.
        if (type == null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0011));
        }
        addHandler(type, handler);
    }

    @Override
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Whole<T> handler) {
        addHandler(clazz, handler);
    }

    @Override
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Partial<T> handler) {
        addHandler(clazz, handler);
    }

    @SuppressWarnings("unchecked")
    private void addHandler(Class<?> type, MessageHandler handler) {
        // Only CLOSED refuses new handlers; OUTPUT_CLOSED still accepts them.
        checkState();
        // The configured decoder classes decide whether a type counts as text or binary.
        List<Class<? extends Decoder>> decoderClasses = endpointConfig.getDecoders();
        // Checking and filling a slot under the lock makes a second handler for the same slot
        // fail, even when two threads add at once.
        synchronized (stateLock) {
            // PongMessage is tested first, and only a Whole handler may receive it.
            if (type == PongMessage.class) {
                if (pongMessageHandler != null) {
                    throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0004));
                }
                if (!(handler instanceof MessageHandler.Whole)) {
                    throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0005));
                }
                pongMessageHandler = (MessageHandler.Whole<PongMessage>) handler;
            } else if (Util.isTextType(type, decoderClasses)) {
                if (textMessageHandler != null) {
                    throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0002));
                }
                // String handlers are stored as they are and other types are wrapped.
                // textHandlerAdded keeps the application's object so that getMessageHandlers and
                // removeMessageHandler find it.
                textMessageHandler = type == String.class ? handler : wrapText(type, handler);
                textHandlerAdded = handler;
            } else if (Util.isBinaryType(type, decoderClasses)) {
                if (binaryMessageHandler != null) {
                    throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0003));
                }
                binaryMessageHandler = type == ByteBuffer.class ? handler : wrapBinary(type, handler);
                binaryHandlerAdded = handler;
            } else {
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0006,
                        new Object[] { handler, type }));
            }
        }
    }

    /** A String handler that hands each text message on as the type the handler takes. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private MessageHandler wrapText(Class<?> type, MessageHandler handler) {
        // Decoded text handlers must be Whole, since decoding needs the complete message.
        if (handler instanceof MessageHandler.Partial) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0010,
                    new Object[] { handler, type }));
        }
        return (MessageHandler.Whole<String>) message -> {
            Object value;
            try {
                // A decode failure becomes an IllegalArgumentException, which the frame reader
                // passes to the endpoint's onError.
                value = Util.decodeText(message, type, getDecoders());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            // A null decode result is not delivered.
            if (value != null) {
                ((MessageHandler.Whole) handler).onMessage(value);
            }
        };
    }

    /** A ByteBuffer handler that hands each binary message on as the type the handler takes. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private MessageHandler wrapBinary(Class<?> type, MessageHandler handler) {
        if (handler instanceof MessageHandler.Partial) {
            // Only byte[] may be received in parts; other decoded types need the whole message.
            if (type != byte[].class) {
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0010,
                        new Object[] { handler, type }));
            }
            return (MessageHandler.Partial<ByteBuffer>) (message, last) -> {
                // Copies the chunk's remaining bytes into a new array. Example: a 5-byte part
                // becomes byte[5], passed on with the same last flag.
                byte[] bytes = new byte[message.remaining()];
                message.get(bytes);
                ((MessageHandler.Partial) handler).onMessage(bytes, last);
            };
        }
        return (MessageHandler.Whole<ByteBuffer>) message -> {
            Object value;
            try {
                value = Util.decodeBinary(message, type, getDecoders());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            if (value != null) {
                ((MessageHandler.Whole) handler).onMessage(value);
            }
        };
    }

    /** The endpoint config's decoders, made and initialised on first use. */
    private synchronized List<Decoder> getDecoders() throws DeploymentException {
        // Each decoder class needs a public no-argument constructor. A failure throws before
        // decoders is set, so the next message tries again.
        if (decoders == null) {
            List<Decoder> list = new ArrayList<>();
            for (Class<? extends Decoder> clazz : endpointConfig.getDecoders()) {
                try {
                    Decoder decoder = clazz.getConstructor().newInstance();
                    decoder.init(endpointConfig);
                    list.add(decoder);
                } catch (ReflectiveOperationException e) {
                    throw new DeploymentException(clazz.getName(), e);
                }
            }
            decoders = list;
        }
        return decoders;
    }

    @Override
    public Set<MessageHandler> getMessageHandlers() {
        // A new set on each call, holding the application's handlers rather than the wrappers.
        Set<MessageHandler> result = new HashSet<>();
        synchronized (stateLock) {
            if (textHandlerAdded != null) {
                result.add(textHandlerAdded);
            }
            if (binaryHandlerAdded != null) {
                result.add(binaryHandlerAdded);
            }
            if (pongMessageHandler != null) {
                result.add(pongMessageHandler);
            }
        }
        return result;
    }

    @Override
    public void removeMessageHandler(MessageHandler handler) {
        synchronized (stateLock) {
            // Handlers are matched by identity with the added objects. Removing the text or binary
            // handler empties the slot the frame reader uses, so later messages of that kind are
            // dropped.
            if (handler == null) {
                return;
            } else if (handler == textHandlerAdded) {
                textHandlerAdded = null;
                textMessageHandler = null;
            } else if (handler == binaryHandlerAdded) {
                binaryHandlerAdded = null;
                binaryMessageHandler = null;
            } else if (handler == pongMessageHandler) {
                pongMessageHandler = null;
            } else {
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0007,
                        new Object[] { handler, loggableId }));
            }
        }
    }

    /** The text handler, taking String (Whole or Partial), or null. */
    MessageHandler getTextMessageHandler() {
        return textMessageHandler;
    }

    /** The binary handler, taking ByteBuffer (Whole or Partial), or null. */
    MessageHandler getBinaryMessageHandler() {
        return binaryMessageHandler;
    }

    MessageHandler.Whole<PongMessage> getPongMessageHandler() {
        return pongMessageHandler;
    }

    Endpoint getLocal() {
        return localEndpoint;
    }

    // ------------------------------------------------------------ close

    @Override
    public void close() throws IOException {
        close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, null));
    }

    /** Sends a close frame and calls the endpoint's onClose; the peer's reply closes the connection. */
    @Override
    public void close(CloseReason closeReason) throws IOException {
        // Only the first call made while OPEN proceeds; later calls, and calls after the peer's
        // close, return quietly.
        synchronized (stateLock) {
            if (state != State.OPEN) {
                return;
            }
            state = State.OUTPUT_CLOSED;
        }
        // Sending and onClose run outside the lock, so endpoint code never runs while stateLock is
        // held.
        sendCloseMessage(closeReason);
        fireEndpointOnClose(closeReason);
    }

    /**
     * The connection has ended with this reason: a close frame of the peer, a protocol error or an
     * I/O failure. An open session answers with the same code (not for 1006, which is never sent)
     * and calls onClose; then the connection is closed.
     */
    public void onClose(CloseReason closeReason) {
        boolean wasOpen;
        // A second call returns here. wasOpen tells whether a reply and onClose are still owed;
        // after a local close both have already happened.
        synchronized (stateLock) {
            if (state == State.CLOSED) {
                return;
            }
            wasOpen = state == State.OPEN;
            state = State.CLOSED;
        }
        if (logger.isLoggable(JeusMessage_WebSocketSession._0014_LEVEL)) {
            logger.log(JeusMessage_WebSocketSession._0014_LEVEL, JeusMessage_WebSocketSession._0014, closeReason, loggableId);
        }
        if (wasOpen) {
            if (closeReason.getCloseCode() != CloseReason.CloseCodes.CLOSED_ABNORMALLY) {
                sendCloseMessage(closeReason);
            }
            fireEndpointOnClose(closeReason);
        }
        // Reached once per session, on its move to CLOSED from either OPEN or OUTPUT_CLOSED.
        wsRemoteEndpoint.close();
        IOException closed = new IOException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0015));
        // Every pending send still registered is completed with the same IOException.
        for (FutureToSendHandler future : futures) {
            future.onResult(new SendResult(closed));
        }
    }

    private void sendCloseMessage(CloseReason closeReason) {
        if (logger.isLoggable(JeusMessage_WebSocketSession._0013_LEVEL)) {
            logger.log(JeusMessage_WebSocketSession._0013_LEVEL, JeusMessage_WebSocketSession._0013, loggableId);
        }
        // The buffer holds one control payload, with the 2-byte code written first.
        ByteBuffer message = ByteBuffer.allocate(Constants.MAX_CONTROL_PAYLOAD);
        message.putShort((short) closeReason.getCloseCode().getCode());
        String reason = closeReason.getReasonPhrase();
        if (reason != null && !reason.isEmpty()) {
            // a close payload is at most 125 bytes: the reason is cut to what fits
            CharsetEncoder encoder = Constants.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
            // The result is ignored: on overflow the encoder stops at a whole character, so only
            // what fits is sent. REPLACE keeps bad input from failing the close.
            encoder.encode(CharBuffer.wrap(reason), message, true);
        }
        message.flip();
        try {
            // Send failures are logged and not thrown, so close and onClose still run.
            wsRemoteEndpoint.sendCloseMessage(message);
        } catch (IOException | RuntimeException e) {
            if (logger.isLoggable(JeusMessage_WebSocketSession._0009_LEVEL)) {
                logger.log(JeusMessage_WebSocketSession._0009_LEVEL, JeusMessage_WebSocketSession._0009, e);
            }
        }
    }

    private void fireEndpointOnClose(CloseReason closeReason) {
        if (logger.isLoggable(JeusMessage_WebSocketSession._0012_LEVEL)) {
            logger.log(JeusMessage_WebSocketSession._0012_LEVEL, JeusMessage_WebSocketSession._0012, localEndpoint);
        }
        try {
            // An exception from onClose goes to onError; after that the session is unregistered
            // from the container.
            localEndpoint.onClose(this, closeReason);
        } catch (Throwable t) {
            localEndpoint.onError(this, t);
        }
        webSocketContainer.unregisterSession(localEndpoint, this);
    }

    /** Closes the session when it has been idle longer than its max idle timeout. */
    public void checkExpiration() {
        // A timeout of 0 or less disables expiry, and only OPEN sessions expire. Example: timeout
        // 30000 with the last read 31000 ms ago closes with GOING_AWAY.
        long timeout = maxIdleTimeout;
        if (timeout > 0 && state == State.OPEN && System.currentTimeMillis() - lastActive > timeout) {
            if (logger.isLoggable(JeusMessage_WebSocketSession._0001_LEVEL)) {
                logger.log(JeusMessage_WebSocketSession._0001_LEVEL, JeusMessage_WebSocketSession._0001, loggableId);
            }
            try {
                close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY,
                        JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0001, new Object[] { id })));
            } catch (IOException e) {
                // close reports its own failures
            }
        }
    }

    public void updateLastActive() {
        lastActive = System.currentTimeMillis();
    }

    void registerFuture(FutureToSendHandler future) {
        futures.add(future);
    }

    void unregisterFuture(FutureToSendHandler future) {
        futures.remove(future);
    }

    private void checkState() {
        // Only CLOSED is refused; during OUTPUT_CLOSED the remote views can still be obtained.
        if (state == State.CLOSED) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0008,
                    new Object[] { loggableId }));
        }
    }

    // ------------------------------------------------------------ accessors

    @Override
    public WebSocketContainer getContainer() {
        return webSocketContainer;
    }

    @Override
    public String getProtocolVersion() {
        // Version 13 is the version defined by RFC 6455.
        return "13";
    }

    @Override
    public String getNegotiatedSubprotocol() {
        return subProtocol;
    }

    @Override
    public List<Extension> getNegotiatedExtensions() {
        return negotiatedExtensions;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public boolean isOpen() {
        return state == State.OPEN;
    }

    @Override
    public long getMaxIdleTimeout() {
        return maxIdleTimeout;
    }

    @Override
    public void setMaxIdleTimeout(long timeout) {
        // Takes effect at the next checkExpiration.
        this.maxIdleTimeout = timeout;
    }

    @Override
    public void setMaxBinaryMessageBufferSize(int max) {
        // The frame reader applies a new size when the next binary message starts.
        this.maxBinaryMessageBufferSize = max;
    }

    @Override
    public int getMaxBinaryMessageBufferSize() {
        return maxBinaryMessageBufferSize;
    }

    @Override
    public void setMaxTextMessageBufferSize(int max) {
        // The frame reader applies a new size when the next text message starts.
        this.maxTextMessageBufferSize = max;
    }

    @Override
    public int getMaxTextMessageBufferSize() {
        return maxTextMessageBufferSize;
    }

    @Override
    public RemoteEndpoint.Async getAsyncRemote() {
        // Throws once the session is CLOSED.
        checkState();
        return remoteEndpointAsync;
    }

    @Override
    public RemoteEndpoint.Basic getBasicRemote() {
        // Throws once CLOSED; the frame reader checks isOpen before it answers a ping.
        checkState();
        return remoteEndpointBasic;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getLoggableId() {
        return loggableId;
    }

    @Override
    public URI getRequestURI() {
        return requestUri;
    }

    @Override
    public Map<String, List<String>> getRequestParameterMap() {
        return requestParameterMap;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public Map<String, String> getPathParameters() {
        return pathParameters;
    }

    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    @Override
    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    public String getHttpSessionId() {
        return httpSessionId;
    }

    @Override
    public Set<Session> getOpenSessions() {
        // The container's open sessions for this endpoint's class.
        return webSocketContainer.getOpenSessions(localEndpoint.getClass());
    }

    @Override
    public String toString() {
        return loggableId;
    }
}

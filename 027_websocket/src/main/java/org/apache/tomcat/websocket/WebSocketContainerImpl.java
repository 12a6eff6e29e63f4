/*
 * Tracks the open WebSocket sessions of a server-side or client-side container, grouping them by
 * endpoint class and also keeping one flat set for bulk work. registerSession and
 * unregisterSession keep both collections in step: the per-class map is guarded by a single lock,
 * while the flat map is concurrent so it can be walked without that lock. The container joins
 * BackgroundProcessManager when the first endpoint class gains a session and leaves it once the
 * map empties. While it is enrolled, backgroundProcess asks every session to check expiration once
 * per monitoring period. Client connection methods all throw UnsupportedOperationException, and
 * destroy closes every tracked session with GOING_AWAY.
 */
package org.apache.tomcat.websocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketContainer;

public class WebSocketContainerImpl implements WebSocketContainer, BackgroundProcess {
    
    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket");
    
    /**
     * Number of backgroundProcess calls between expiration sweeps, not a time unit by itself.
     * Integer.getInteger returns 10 when the property is unset or is not a valid integer.
     */
    private static final int processPeriod = 
            Integer.getInteger("jeus.websocket.containerMonitoringPeriodInSecond", 10);

    /**
     * Static, so every container loaded by this class loader draws from the same counter, and ids
     * from generateSessionId do not repeat across instances.
     */
    private static final AtomicLong clientSessionIds = new AtomicLong();
    
    private static final String WEBSOCKET_CONTAINER_DEFAULTS_PROPERTY_FILE = 
            "META-INF/websocket-container-defaults.properties";
    private static int systemDefaultMaxIncomingBinaryBufferSize;
    private static int systemDefaultMaxIncomingTextBufferSize;
    
    static {
        // Loads the size ceilings used to clamp the default buffer setters below. If the resource
        // is missing or a key is absent, that ceiling stays 0.
        InputStream resource = WebSocketContainerImpl.class.getClassLoader().getResourceAsStream(WEBSOCKET_CONTAINER_DEFAULTS_PROPERTY_FILE);
        try {
            Properties properties = new Properties();
            if (resource != null) {
                properties.load(resource);
            }
            systemDefaultMaxIncomingBinaryBufferSize = 
                    Integer.parseInt(properties.getProperty("MAX_INCOMING_BINARY_BUFFER_SIZE", "0"));
            systemDefaultMaxIncomingTextBufferSize = 
                    Integer.parseInt(properties.getProperty("MAX_INCOMING_TEXT_BUFFER_SIZE", "0"));
        } catch (IOException e) {
            // If loading fails partway, the parse steps above are skipped and both ceilings keep
            // their initial 0.
            e.printStackTrace();
        } finally {
            try {
                if (resource != null)
                    resource.close();
            } catch (IOException e) {
            }
        }
    }
    
    private final boolean isServer;
    
    /**
     * Keyed by the endpoint's runtime class. Neither the HashMap nor its HashSets is thread-safe,
     * so every access holds endPointSessionMapLock. Empty sets are removed, so size() == 0 means
     * no endpoint has a live session; this drives background enrollment.
     */
    private final Map<Class<?>,Set<WebSocketSession>> endpointSessionMap = new HashMap<Class<?>, Set<WebSocketSession>>();
    /**
     * Used as a set, with each session mapped to itself. Being concurrent, it lets destroy and
     * backgroundProcess iterate while sessions are added or removed, without a
     * ConcurrentModificationException.
     */
    private final Map<WebSocketSession, WebSocketSession> sessions = new ConcurrentHashMap<WebSocketSession, WebSocketSession>();
    private final Object endPointSessionMapLock = new Object();
    /**
     * Starts at -1 and is returned unchanged by getDefaultAsyncSendTimeout until
     * setAsyncSendTimeout stores a new value, which it does without any check.
     */
    private long defaultAsyncTimeout = -1;

    /**
     * Creates a new WebSocket container.
     *
     * @param isServer {@code true} if this is a server side container
     *                 {@code false} if it is a client side container
     */
    protected WebSocketContainerImpl(boolean isServer) {
        this.isServer = isServer;
    }

    
    @Override
    public Session connectToServer(Object pojo, URI path) throws DeploymentException {
        throw new UnsupportedOperationException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0022));
    }

    
    @Override
    public Session connectToServer(Class<?> annotatedEndpointClass, URI path) throws DeploymentException {
        throw new UnsupportedOperationException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0022));
    }

    
    @Override
    public Session connectToServer(Class<? extends Endpoint> clazz, ClientEndpointConfig clientEndpointConfig, URI path) throws DeploymentException {
        throw new UnsupportedOperationException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0022));
    }

    
    @Override
    public Session connectToServer(Endpoint endpoint, ClientEndpointConfig clientEndpointConfig, URI uri) throws DeploymentException {
        throw new UnsupportedOperationException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0022));
    }

    
    protected void registerSession(Endpoint endpoint, WebSocketSession webSocketSession) {

        Class<?> endpointClazz = endpoint.getClass();

        // A session that is already closed is neither indexed nor counted, and it does not trigger
        // background enrollment.
        if(!webSocketSession.isOpen()) {
            return;
        }
        
        synchronized (endPointSessionMapLock) {
            // Checked before adding and inside the lock, so enrollment happens once per change
            // from zero to one endpoint class, and two concurrent first registrations cannot both
            // see an empty map.
            if(endpointSessionMap.size() == 0) {
                BackgroundProcessManager.getInstance().register(this);
            }
            Set<WebSocketSession> webSocketSessions = endpointSessionMap.get(endpointClazz);
            if (webSocketSessions == null) {
                webSocketSessions = new HashSet<WebSocketSession>();
                endpointSessionMap.put(endpointClazz, webSocketSessions);
            }
            webSocketSessions.add(webSocketSession);
        }
        // Done outside the lock, so for a short time a session can be in endpointSessionMap but
        // not yet in sessions.
        sessions.put(webSocketSession, webSocketSession);
        
        if(logger.isLoggable(JeusMessage_WebSocketContainer._0017_LEVEL)) {
            logger.log(JeusMessage_WebSocketContainer._0017_LEVEL, 
                    JeusMessage_WebSocketContainer._0017, 
                    webSocketSession, endpointClazz);
        }
    }


    protected void unregisterSession(Endpoint endpoint,
            WebSocketSession webSocketSession) {

        Class<?> endpointClazz = endpoint.getClass();

        synchronized (endPointSessionMapLock) {
            Set<WebSocketSession> wsSessions = endpointSessionMap.get(endpointClazz);
            // An unknown endpoint class or session is tolerated; nothing is removed.
            if(wsSessions != null) {
                wsSessions.remove(webSocketSession);
                if(wsSessions.size() == 0) {
                    endpointSessionMap.remove(endpointClazz);
                }
            }
            // Runs even when nothing was removed, so unregistering on an already empty map still
            // calls unregister on the manager.
            if(endpointSessionMap.size() == 0) {
                BackgroundProcessManager.getInstance().unregister(this);
            }
        }
        sessions.remove(webSocketSession);
        
        if(logger.isLoggable(JeusMessage_WebSocketContainer._0018_LEVEL)) {
            logger.log(JeusMessage_WebSocketContainer._0018_LEVEL, 
                    JeusMessage_WebSocketContainer._0018,
                    webSocketSession.getLoggableId(), endpointClazz);
        }
    }


    /**
     * Returns a copy taken under the lock, so callers can iterate it freely. The key must be the
     * exact runtime class; a superclass or interface gets an empty set.
     */
    Set<Session> getOpenSessions(Class<?> endpoint) {
        HashSet<Session> result = new HashSet<Session>();
        synchronized (endPointSessionMapLock) {
            Set<WebSocketSession> sessions = endpointSessionMap.get(endpoint);

            if (sessions != null) {
                result.addAll(sessions);
            }
        }

        return result;
    }


    // ----------------------------------------------- Container attribute code

    private volatile long defaultMaxSessionIdleTimeout;

    @Override
    public long getDefaultMaxSessionIdleTimeout() {
        return defaultMaxSessionIdleTimeout;
    }


    @Override
    public void setDefaultMaxSessionIdleTimeout(long timeout) {
        // Positive values below one second are raised to 1000 and logged, so 250 becomes 1000.
        // Zero and negative values are stored as given.
        if (timeout > 0 && timeout < 1000) {
            if(logger.isLoggable(JeusMessage_WebSocketContainer._0025_LEVEL)) {
                logger.log(JeusMessage_WebSocketContainer._0025_LEVEL, 
                        JeusMessage_WebSocketContainer._0025,
                        timeout);
            }
            timeout = 1000;
        }
        defaultMaxSessionIdleTimeout = timeout;
    }


    /**
     * The initial 8192 is never checked against the ceiling; only the setter clamps.
     */
    private int maxBinaryMessageBufferSize = 8192;
    @Override
    public int getDefaultMaxBinaryMessageBufferSize() {
        return maxBinaryMessageBufferSize;
    }


    @Override
    public void setDefaultMaxBinaryMessageBufferSize(int max) {
        // The ceiling is tested first, so with a ceiling of 65536 a request of 100000 becomes
        // 65536 and -5 becomes 0. If the properties file gave no ceiling, it is 0, and any
        // positive request ends up as 0.
        if(max > WebSocketContainerImpl.systemDefaultMaxIncomingBinaryBufferSize) {
            if(logger.isLoggable(JeusMessage_WebSocketContainer._0024_LEVEL)) {
                logger.log(JeusMessage_WebSocketContainer._0024_LEVEL, 
                        JeusMessage_WebSocketContainer._0024, 
                        max, WebSocketContainerImpl.systemDefaultMaxIncomingBinaryBufferSize);
            }
            max = WebSocketContainerImpl.systemDefaultMaxIncomingBinaryBufferSize;
        } else if(max < 0) {
            max = 0;
        }
        maxBinaryMessageBufferSize = max;
    }


    private int maxTextMessageBufferSize = 8192;
    @Override
    public int getDefaultMaxTextMessageBufferSize() {
        return maxTextMessageBufferSize;
    }


    @Override
    public void setDefaultMaxTextMessageBufferSize(int max) {
        // Same clamping as the binary setter, using the text ceiling.
        if(max > WebSocketContainerImpl.systemDefaultMaxIncomingTextBufferSize) {
            if(logger.isLoggable(JeusMessage_WebSocketContainer._0023_LEVEL)) {
                logger.log(JeusMessage_WebSocketContainer._0023_LEVEL, 
                        JeusMessage_WebSocketContainer._0023, 
                        max, WebSocketContainerImpl.systemDefaultMaxIncomingTextBufferSize);
            }
            max = WebSocketContainerImpl.systemDefaultMaxIncomingTextBufferSize;
        } else if(max < 0) {
            max = 0;
        }
        maxTextMessageBufferSize = max;
    }


    @Override
    public Set<Extension> getInstalledExtensions() {
        // No extensions are advertised; the returned empty set cannot be modified.
        return Collections.emptySet();
    }


    @Override
    public long getDefaultAsyncSendTimeout() {
        return defaultAsyncTimeout;
    }


    @Override
    public void setAsyncSendTimeout(long timeout) {
        defaultAsyncTimeout = timeout;
    }


    /**
     * Neither volatile nor locked; only backgroundProcess reads or writes it.
     */
    private int backgroundProcessCount = 0;

    public void destroy() {

        String message;
        
        // Only the close phrase differs between server and client containers; both use GOING_AWAY.
        if(isServer) {
            message = JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0016);
        } else {
            message = JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0021);
        }
        
        CloseReason cr = new CloseReason(CloseReason.CloseCodes.GOING_AWAY, message);
        if(logger.isLoggable(JeusMessage_WebSocketContainer._0020_LEVEL)) {
            logger.log(JeusMessage_WebSocketContainer._0020_LEVEL, 
                    JeusMessage_WebSocketContainer._0020, 
                    getWebSocketContainerName(), sessions.size());
        }
        // The logged count can differ from the sessions actually visited, since the concurrent
        // map's iterator is weakly consistent. An IOException from one session is logged and the
        // loop goes on, while any other exception stops it.
        for (WebSocketSession session : sessions.keySet()) {
            try {
                session.close(cr);
            } catch (IOException ioe) {
                if(logger.isLoggable(JeusMessage_WebSocketContainer._0019_LEVEL)) {
                    logger.log(JeusMessage_WebSocketContainer._0019_LEVEL, 
                            JeusMessage_WebSocketContainer._0019, 
                            session.getLoggableId());
                }
            }
        }
    }
    
    /**
     * Protected, so a subclass can supply a different sweep period.
     */
    protected int getMonitoringPeriod() {
        return processPeriod;
    }


    @Override
    public void backgroundProcess() {
        backgroundProcessCount ++;
        // With a period of 10, calls 1 to 9 only count; the 10th resets the counter and sweeps. A
        // period of 1 or less sweeps on every call.
        if (backgroundProcessCount >= getMonitoringPeriod()) {
            backgroundProcessCount = 0;
            for (WebSocketSession webSocketSession : sessions.keySet()) {
                webSocketSession.checkExpiration();
            }
        }
    }

    public String generateSessionId() {
        // The first id is "1"; the 26th is "1a".
        return Long.toHexString(clientSessionIds.incrementAndGet());
    }
    
    /**
     * Used in the destroy log message; the default is Object.toString unless a subclass overrides
     * it.
     */
    protected String getWebSocketContainerName() {
        return this.toString();
    }


    /**
     * Ceiling read once during class initialization, the same value the binary setter clamps to.
     */
    public static int getSystemDefaultMaxIncomingBinaryBufferSize() {
        return systemDefaultMaxIncomingBinaryBufferSize;
    }


    public static int getSystemDefaultMaxIncomingTextBufferSize() {
        return systemDefaultMaxIncomingTextBufferSize;
    }

}

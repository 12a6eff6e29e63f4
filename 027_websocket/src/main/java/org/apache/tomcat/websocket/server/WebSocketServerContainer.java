/*
 * Holds the WebSocket server state for one web application. The constructor reads the context's
 * WebSocket descriptor, sets buffer and timeout defaults, builds an async-send pool and a
 * scheduled timeout pool, and registers a filter on every URL. While the context is still
 * initializing, addEndpoint files each endpoint config into either an exact-path map or a set of
 * templates keyed by segment count, and findMapping later resolves request paths against those
 * same maps. Sessions that carry both a user principal and an HTTP session id are also indexed by
 * that id, so closeAuthenticatedSession can close them together. destroy stops both pools before
 * the superclass cleanup.
 */
package org.apache.tomcat.websocket.server;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Encoder;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import jeus.servlet.deployment.descriptor.WebSocketDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.websocket.ServerContainerManagementView;
import jeus.util.ThreadPoolExecutor;
import jeus.util.ThreadPoolInfo;
import jeus.util.ThreadPoolThreadFactory;
import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.WebSocketContainerImpl;
import org.apache.tomcat.websocket.WebSocketSession;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketServer;
import org.apache.tomcat.websocket.pojo.PojoMethodMapping;

/**
 * This class partially implements {@link ServerContainer}.
 */
public class WebSocketServerContainer extends WebSocketContainerImpl implements ServerContainer, ServerContainerManagementView {
    /**
     * Shared close reason given to every WebSocket session closed by closeAuthenticatedSession; it
     * uses the policy-violation close code.
     */
    private static final CloseReason AUTHENTICATED_HTTP_SESSION_CLOSED = new CloseReason(
            CloseReason.CloseCodes.VIOLATED_POLICY,
            JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0012));

    private final Context servletContext;
    /**
     * Configs whose path has no template parameters, keyed by the literal path, so findMapping can
     * try them with a single lookup before any template work.
     */
    private final Map<String,ServerEndpointConfig> configExactMatchMap = new HashMap<>();
    /**
     * Template configs grouped by segment count, so findMapping only compares a request against
     * templates with the same number of segments; each set is ordered by normalized path through
     * TemplatePathMatchComparator.
     */
    private final Map<Integer,SortedSet<TemplatePathMatch>> configTemplateMatchMap = new HashMap<>();
    /**
     * Every config that passed the path checks in addEndpoint, exact or templated, as exposed by
     * getServerEndpointConfigs.
     */
    private final Set<ServerEndpointConfig> serverEndpointConfigs = new HashSet<>();
    private final boolean distributedSessionEnabled;
    private final boolean useWriteThroughPolicyForDistributedSession;
    /** map by http session id. */
    private final ConcurrentHashMap<String, Set<WebSocketSession>> authenticatedSessions = new ConcurrentHashMap<>();
    /**
     * Pool for asynchronous send work; its queue bound, thread counts and idle time all come from
     * the descriptor's executor settings.
     */
    private final ThreadPoolExecutor asyncSendHandlerExecutor;
    private final int batchingBufferSize;
    private final String sessionIdPrefix;
    /**
     * Counter behind generateSessionId; incrementAndGet gives concurrent handshakes distinct
     * numbers.
     */
    private final AtomicInteger sessionIds = new AtomicInteger();
    private final long blockingSendTimeoutInMillis;
    /**
     * Whole seconds, never below 1 because of the clamp in the constructor; returned by
     * getMonitoringPeriod.
     */
    private final int monitoringPeriodInSeconds;
    private final ScheduledThreadPoolExecutor webSocketTimeoutProcessorPool;

    /** Creates a new instance of the WebSocketContainer class.
     * The instance is created in the context of the ServletContext.
     */
    WebSocketServerContainer(final ServletContext servletContext) {
        super(true);

        // The cast requires the platform's own Context implementation; any other ServletContext
        // fails here with ClassCastException.
        this.servletContext = (Context) servletContext;
        WebSocketDescriptor webSocketDescriptor = ((Context) servletContext).getContextDescriptor().getWebSocketDescriptor();
        // onStartup calls init only after it has checked that this descriptor is non-null.
        assert webSocketDescriptor != null;
        setDefaultMaxBinaryMessageBufferSize(webSocketDescriptor.getMaxIncomdingBinaryMessageBufferSize());
        setDefaultMaxTextMessageBufferSize(webSocketDescriptor.getMaxIncomdingTextMessageBufferSize());
        this.blockingSendTimeoutInMillis = webSocketDescriptor.getBlockingSendTimeoutInMillis();
        this.batchingBufferSize = webSocketDescriptor.getBatchingBufferSize();

        setAsyncSendTimeout(webSocketDescriptor.getAsyncSendTimeoutInMillis());
        setDefaultMaxSessionIdleTimeout(webSocketDescriptor.getMaxSessionIdleTimeoutInMillis());

        // 1000 ms lower bound, stored in seconds
        long monitoringPeriodInMillis = webSocketDescriptor.getMonitoringPeriodInMillis();
        // Worked values: a configured 2500 ms gives 2 seconds through integer division, and 300 ms
        // is raised to 1000 ms, which gives 1 second.
        if (monitoringPeriodInMillis < 1000)
            monitoringPeriodInMillis = 1000;
        this.monitoringPeriodInSeconds = (int) (monitoringPeriodInMillis / 1000);

        this.distributedSessionEnabled = webSocketDescriptor.isDistributedSessionEnabled();
        this.useWriteThroughPolicyForDistributedSession = webSocketDescriptor.isUseWriteThroughPolicy();

        // For a virtual host "h" and the root context, whose path is empty, the prefix becomes
        // "WebSocketServer-h-/", so the name never ends in a bare hyphen.
        StringBuilder threadNamePrefix = new StringBuilder("WebSocketServer-");
        threadNamePrefix.append(this.servletContext.getVirtualHost().getName());
        threadNamePrefix.append('-');
        String contextPath = servletContext.getContextPath();
        if (contextPath.isEmpty())
            threadNamePrefix.append("/");
        else
            threadNamePrefix.append(contextPath);
        ThreadPoolThreadFactory wsThreadFactory = new ThreadPoolThreadFactory(threadNamePrefix.toString(), true);

        ThreadPoolDescriptor webSocketExecutorDescriptor = webSocketDescriptor.getWebSocketExecutorDescriptor();
        LinkedBlockingQueue<Runnable> workQueue;
        int maxQueue = webSocketExecutorDescriptor.getMaxQueue();
        // A positive max-queue gives a queue bounded to that capacity; zero or a negative value
        // gives an unbounded queue.
        if (maxQueue > 0)
            workQueue = new LinkedBlockingQueue<>(maxQueue);
        else
            workQueue = new LinkedBlockingQueue<>();
        asyncSendHandlerExecutor = new ThreadPoolExecutor(webSocketExecutorDescriptor.getMinThreadNum(),
                webSocketExecutorDescriptor.getMaxThreadNum(), webSocketExecutorDescriptor.getMaxIdleTime(),
                TimeUnit.MILLISECONDS, workQueue, wsThreadFactory);

        // Scheduled pool for timeout work, with its thread count taken from the descriptor;
        // callers obtain it through getWebSocketTimeoutProcessorPool, and destroy stops it.
        webSocketTimeoutProcessorPool = new ScheduledThreadPoolExecutor(
                webSocketDescriptor.getWebSocketTimeoutMinThreads(),
                new ThreadPoolThreadFactory("WebSocketTimeoutWork", true));

        //add ws filter
        FilterRegistration.Dynamic filterRegistrationDynamic =
                servletContext.addFilter("JEUS WebSocket(JSR 356) Filter", new WebSocketFilter());
        // Async support is enabled on the filter so that requests passing through it can still be
        // put into asynchronous mode; a filter without it in the chain would block startAsync.
        filterRegistrationDynamic.setAsyncSupported(true);
        EnumSet<DispatcherType> types = EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD);
        // The true argument places this mapping after any filter mappings declared in the
        // deployment descriptor.
        filterRegistrationDynamic.addMappingForUrlPatterns(types, true, "/*");

        // Prefix for ids from generateSessionId, so that ids from different web applications
        // differ as long as their context names differ.
        sessionIdPrefix = this.servletContext.getContextName() + "-";
    }

    /**
     * Creates one instance of each encoder at deployment and discards it, so that a class that
     * cannot be instantiated fails now as a DeploymentException naming the encoder, not when the
     * first message is sent.
     */
    private static void validateEncoders(
            Class<? extends Encoder>[] encoders) throws DeploymentException {
        for (Class<? extends Encoder> encoder : encoders) {
            try {
                encoder.newInstance();
            } catch (Exception e) {
                throw new DeploymentException(
                        JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0010,
                                new Object[]{encoder.getName()}), e);
            }
        }
    }

    @Override
    public void addEndpoint(Class<?> pojo) throws DeploymentException {
        // Despite the declared DeploymentException, a late call fails with the
        // IllegalStateException raised by checkDeployState.
        checkDeployState();

        // Add method mapping to user properties
        ServerEndpoint sep = pojo.getAnnotation(ServerEndpoint.class);
        // Only classes annotated with ServerEndpoint can be deployed through this overload.
        if (sep == null) {
            throw new DeploymentException(
                    JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0002,
                            new Object[]{pojo.getName()}));
        }
        String path = sep.value();

        validateEncoders(sep.encoders());

        // Method mapping
        PojoMethodMapping methodMapping = new PojoMethodMapping(pojo,
                sep.decoders());

        // ServerEndpointConfig
        ServerEndpointConfig sec;
        Class<? extends ServerEndpointConfig.Configurator> configuratorClazz = sep.configurator();
        ServerEndpointConfig.Configurator configurator = null;
        // The annotation's default value is the base Configurator class itself; only a custom
        // subclass is instantiated, and otherwise null is passed to the builder.
        if (!configuratorClazz.equals(ServerEndpointConfig.Configurator.class)) {
            try {
                configurator = sep.configurator().newInstance();
            } catch (Exception e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0003,
                                new Object[]{sep.configurator().getName(),
                                pojo.getName()}), e);
            }
        }
        // All annotation attributes are copied into the config, so the other overload below does
        // the path registration and duplicate checks for both kinds of endpoint.
        sec = ServerEndpointConfig.Builder.create(pojo, path).
                decoders(Arrays.asList(sep.decoders())).
                encoders(Arrays.asList(sep.encoders())).
                subprotocols(Arrays.asList(sep.subprotocols())).
                configurator(configurator).
                build();
        // The method mapping travels inside the config's user properties under a fixed key, for
        // later lookup of the POJO handler methods.
        sec.getUserProperties().put(
                "jeus.websocket.pojo.PojoEndpoint.methodMapping", methodMapping);
        addEndpoint(sec);
    }

    @Override
    public void addEndpoint(ServerEndpointConfig sec) throws DeploymentException {
        checkDeployState();

        String path = sec.getPath();
        // An invalid path makes the UriTemplate constructor throw DeploymentException, which
        // propagates out of addEndpoint.
        UriTemplate uriTemplate = new UriTemplate(path);

        if (uriTemplate.hasParameters()) {
            // Grouping by segment count is what findMapping relies on to skip templates that
            // cannot fit a request.
            Integer key = Integer.valueOf(uriTemplate.getSegmentCount());
            SortedSet<TemplatePathMatch> templateMatches =
                    configTemplateMatchMap.get(key);
            if (templateMatches == null) {
                // Ordered by normalized path
                templateMatches = new TreeSet<>(
                        TemplatePathMatchComparator.getInstance());
                SortedSet<TemplatePathMatch> old =
                        configTemplateMatchMap.put(key, templateMatches);
                // A set returned by put is kept for the add below rather than the new, empty one.
                if (old != null) {
                    templateMatches = old;
                }
            }
            // TreeSet.add decides membership with the comparator, so two templates whose
            // normalized paths compare equal count as duplicates.
            if (!templateMatches.add(
                    new TemplatePathMatch(sec, uriTemplate))) {
                // Duplicate uriTemplate;
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0009,
                                new Object[]{path, sec.getEndpointClass()}));
            }
        } else {
            // Exact match
            ServerEndpointConfig old = configExactMatchMap.put(path, sec);
            if (old != null) {
                // Duplicate path mappings
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0009,
                                new Object[]{path, sec.getEndpointClass()}));
            }
        }
        // A config is recorded here only after its path check has passed.
        serverEndpointConfigs.add(sec);
    }

    /**
     * Endpoints may be added only while the context is not yet initialized; after that every
     * addEndpoint call throws IllegalStateException.
     */
    private void checkDeployState() throws DeploymentException {
        if (servletContext.isContextInitialized()) {
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0011));
        }
    }

    /**
     * Tries the exact map first, then the templates with the same segment count in normalized-path
     * order, and the first template that matches wins. Returns null when the path cannot be parsed
     * as a template or nothing matches. Exact matches carry an empty parameter map.
     */
    public WebSocketMappingResult findMapping(String path) {
        // Check for an exact match
        ServerEndpointConfig sec = configExactMatchMap.get(path);
        if (sec != null) {
            return new WebSocketMappingResult(sec, Collections.emptyMap());
        }

        // No exact match. Look for template matches.
        UriTemplate pathUriTemplate;
        // A request path that UriTemplate rejects cannot match any template, so it is reported as
        // no match rather than as an error.
        try {
            pathUriTemplate = new UriTemplate(path);
        } catch (DeploymentException e) {
            return null;
        }
        Integer key = Integer.valueOf(pathUriTemplate.getSegmentCount());
        SortedSet<TemplatePathMatch> templateMatches =
                configTemplateMatchMap.get(key);

        if (templateMatches == null) {
            // No templates with an equal number of segments so no match
            return null;
        }

        Map<String,String> pathParams = null;
        // When several templates match, the sorted order of normalized paths picks the winner, not
        // the order in which they were registered.
        for (TemplatePathMatch templateMatch : templateMatches) {
            pathParams = templateMatch.getUriTemplate().match(pathUriTemplate);
            if (pathParams != null) {
                sec = templateMatch.getConfig();
                break;
            }
        }

        // sec can still be null here only when the exact lookup missed and no template returned
        // parameters.
        if (sec == null) {
            // No match
            return null;
        }

        return new WebSocketMappingResult(sec, pathParams);
    }


    @Override
    protected void registerSession(Endpoint endpoint,
                                   WebSocketSession wsSession) {
        super.registerSession(endpoint, wsSession);
        // Only open sessions that have both a principal and an HTTP session id are indexed,
        // because only those can be closed by closeAuthenticatedSession.
        if (wsSession.isOpen() &&
                wsSession.getUserPrincipal() != null &&
                wsSession.getHttpSessionId() != null) {
            registerAuthenticatedSession(wsSession,
                    wsSession.getHttpSessionId());
        }
    }


    @Override
    protected void unregisterSession(Endpoint endpoint,
                                     WebSocketSession wsSession) {
        // The open check is left out here, so sessions indexed while open are still removed once
        // closed; the index entry goes before the superclass cleanup.
        if (wsSession.getUserPrincipal() != null &&
                wsSession.getHttpSessionId() != null) {
            unregisterAuthenticatedSession(wsSession,
                    wsSession.getHttpSessionId());
        }
        super.unregisterSession(endpoint, wsSession);
    }


    @Override
    public String generateSessionId() {
        // For a context named "app", the third session gets "app-3" and the sixteenth "app-10",
        // since the counter is written in hex; past Integer.MAX_VALUE the counter wraps to
        // negative values such as "app-80000000".
        return sessionIdPrefix + Integer.toHexString(sessionIds.incrementAndGet());
    }


    @Override
    protected String getWebSocketContainerName() {
        return "WebSocketContainer-" + servletContext.getContextName();
    }


    /**
     * If another thread installs a set for the same HTTP session between get and putIfAbsent,
     * putIfAbsent returns that set and it is used, so both registrations end up in one set. The
     * set is backed by a ConcurrentHashMap, so adds and removes can run while
     * closeAuthenticatedSession iterates.
     */
    private void registerAuthenticatedSession(WebSocketSession wsSession,
                                              String httpSessionId) {
        Set<WebSocketSession> wsSessions =
                authenticatedSessions.get(httpSessionId);
        if (wsSessions == null) {
            wsSessions =
                    Collections.newSetFromMap(new ConcurrentHashMap<>());
            Set<WebSocketSession> oldWsSessions =
                    authenticatedSessions.putIfAbsent(httpSessionId, wsSessions);
            if (oldWsSessions != null) {
                wsSessions = oldWsSessions;
            }
        }
        wsSessions.add(wsSession);
    }


    private void unregisterAuthenticatedSession(WebSocketSession wsSession,
                                                String httpSessionId) {
        Set<WebSocketSession> wsSessions =
                authenticatedSessions.get(httpSessionId);
        // The set is already removed when the HTTP session has been closed
        if (wsSessions != null) {
            // An emptied set stays in the map; entries leave the map only through
            // closeAuthenticatedSession.
            wsSessions.remove(wsSession);
        }
    }


    /**
     * Called by WebSocketSessionListener when an HTTP session is destroyed. The set is removed
     * before closing, so a session that registers afterwards under the same id starts a new set
     * and is not closed here. An IOException from one close is ignored so that the remaining
     * sessions still close.
     */
    public void closeAuthenticatedSession(String httpSessionId) {
        Set<WebSocketSession> wsSessions =
                authenticatedSessions.remove(httpSessionId);
        if (wsSessions == null || wsSessions.isEmpty()) {
            return;
        }

        for (WebSocketSession wsSession : wsSessions) {
            try {
                wsSession.close(AUTHENTICATED_HTTP_SESSION_CLOSED);
            } catch (IOException e) {
                // Not a lot can be done here
            }
        }
    }


    public ThreadPoolExecutor getAsyncSendHandlerExecutor() {
        return asyncSendHandlerExecutor;
    }

    @Override
    public void destroy() {
        // Both pools are stopped with shutdownNow; for the scheduled pool this means queued tasks
        // are dropped and never run, and the superclass cleanup runs last.
        asyncSendHandlerExecutor.shutdownNow();
        webSocketTimeoutProcessorPool.shutdownNow();
        super.destroy();
    }

    @Override
    protected int getMonitoringPeriod() {
        // Always at least 1, because of the clamp in the constructor.
        return monitoringPeriodInSeconds;
    }

    public boolean isUseWriteThroughPolicyForDistributedSession() {
        return useWriteThroughPolicyForDistributedSession;
    }

    /* interface ServerContainerManagementView */

    public Collection<ServerEndpointConfig> getServerEndpointConfigs() {
        // Returns the field itself, so callers see endpoints added later and share the same set.
        return serverEndpointConfigs;
    }

    @Override
    public ThreadPoolInfo getSnapshotOfAsyncSendWorkerThreads(boolean getStackTrace) {
        // The flag asks the pool to include thread stack traces in the snapshot.
        return asyncSendHandlerExecutor.getThreadPoolInfo(getStackTrace);
    }

    long getBlockingSendTimeoutInMillis() {
        return blockingSendTimeoutInMillis;
    }

    public int getBatchingBufferSize() {
        return batchingBufferSize;
    }

    public ScheduledThreadPoolExecutor getWebSocketTimeoutProcessorPool() {
        return webSocketTimeoutProcessorPool;
    }

    public boolean isDistributedSessionEnabled() {
        return distributedSessionEnabled;
    }

    /**
     * {@link javax.websocket.server.PathParam} support class.
     */
    private static class TemplatePathMatch {
        /**
         * Pairs a config with its parsed template, so findMapping can match against the template
         * and return the config from the same element.
         */
        private final ServerEndpointConfig config;
        private final UriTemplate uriTemplate;

        public TemplatePathMatch(ServerEndpointConfig config, UriTemplate uriTemplate) {
            this.config = config;
            this.uriTemplate = uriTemplate;
        }

        public ServerEndpointConfig getConfig() {
            return config;
        }

        public UriTemplate getUriTemplate() {
            return uriTemplate;
        }
    }

    private static class TemplatePathMatchComparator implements Comparator<TemplatePathMatch> {

        /**
         * The comparator has no state, so one shared instance serves every template set.
         */
        private static final TemplatePathMatchComparator INSTANCE =
                new TemplatePathMatchComparator();

        public static TemplatePathMatchComparator getInstance() {
            return INSTANCE;
        }

        @Override
        public int compare(TemplatePathMatch tpm1, TemplatePathMatch tpm2) {
            // Only the normalized path is compared, and TreeSet treats an equal result as the same
            // element, which is how addEndpoint detects a duplicate template.
            return tpm1.getUriTemplate().getNormalizedPath().compareTo(
                    tpm2.getUriTemplate().getNormalizedPath());
        }
    }
}

/*
 * When the servlet container starts the application, it receives the scanned classes and, if the
 * context has a WebSocket descriptor, creates the server container through init. It sorts the
 * public, concrete scanned classes into application configs, programmatic endpoint classes and
 * annotated endpoint classes. It then lets any application configs filter those classes and
 * registers what remains with the container. Without an application config, all annotated
 * endpoints are deployed and programmatic endpoint classes are not. init also publishes the
 * container as a context attribute and adds the listeners it needs.
 */
package org.apache.tomcat.websocket.server;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.HandlesTypes;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import jeus.deploy.deployer.ModuleDeployer;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.WebSocketDescriptor;
import jeus.servlet.engine.Context;
import jeus.util.logging.JeusLogger;

import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketServer;

/**
 * The container passes this initializer the classes annotated with ServerEndpoint and the classes
 * that implement or extend ServerApplicationConfig or Endpoint.
 */
@HandlesTypes({ServerEndpoint.class, ServerApplicationConfig.class, Endpoint.class })
public class WebSocketServletContainerInitializer implements
        ServletContainerInitializer {
    private final static JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    @Override
    public void onStartup(Set<Class<?>> clazzes, ServletContext ctx) throws ServletException {
        Context context = (Context) ctx;
        WebSocketDescriptor webSocketDescriptor = context.getContextDescriptor().getWebSocketDescriptor();
        if (webSocketDescriptor == null) {
            // not web socket deployment
            return;
        }

        // Returning here comes before init, so an application with no matching classes gets no
        // server container, filter or listeners.
        if (clazzes == null || clazzes.isEmpty()) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0026_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0026_LEVEL, JeusMessage_WebSocketServer._0026);
            }
            // Nothing to see here, move along
            return;
        }

        if (logger.isLoggable(JeusMessage_WebSocketServer._0027_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0027_LEVEL, JeusMessage_WebSocketServer._0027,
                    clazzes.toString());
        }

        // The container is created before scanning, and passing true makes init also add
        // WebSocketContextListener.
        WebSocketServerContainer wsServerContainer = init(ctx, true);

        Set<ServerApplicationConfig> serverApplicationConfigs = new HashSet<>();
        Set<Class<? extends Endpoint>> scannedEndpointClazzes = new HashSet<>();
        Set<Class<?>> scannedPojoEndpoints = new HashSet<>();

        try {
            WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
            // ContainerProvider's name "javax.websocket.ContainerProvider" gives the prefix
            // "javax.websocket.", so classes of the API packages, including
            // javax.websocket.server, are skipped below.
            final String webSocketPackage = ContainerProvider.class.getName();
            final String webSocketPackagePrefix = webSocketPackage.substring(
                    0, webSocketPackage.lastIndexOf('.') + 1);
            for (Class<?> clazz : clazzes) {
                int modifiers = clazz.getModifiers();
                if (!Modifier.isPublic(modifiers)
                        || Modifier.isAbstract(modifiers)) {
                    // Non-public or abstract - skip it.
                    continue;
                }
                // Protect the implementation proper
                if (clazz.getName().startsWith(webSocketPackagePrefix)) {
                    continue;
                }

                // A CDI-managed instance is used when the deployer finds one; otherwise a plain
                // instance is created, and its failures become a ServletException.
                if (ServerApplicationConfig.class.isAssignableFrom(clazz)) {
                    Object beanInstance = ((ModuleDeployer) (Object) webModuleDeployer)
                            .findCDIManagedBean(clazz);
                    if (beanInstance == null)
                        beanInstance = clazz.newInstance();
                    serverApplicationConfigs.add((ServerApplicationConfig) beanInstance);
                }

                // These checks do not exclude one another, so one class can be placed in more than
                // one of the sets.
                if (Endpoint.class.isAssignableFrom(clazz)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Endpoint> endpoint =
                            (Class<? extends Endpoint>) clazz;
                    scannedEndpointClazzes.add(endpoint);
                }

                if (clazz.isAnnotationPresent(ServerEndpoint.class)) {
                    scannedPojoEndpoints.add(clazz);
                }
            }
        } catch (InstantiationException e) {
            throw new ServletException(e);
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
        Set<ServerEndpointConfig> filteredEndpointConfigs = new HashSet<>();
        Set<Class<?>> filteredPojoEndpoints = new HashSet<>();

        if (serverApplicationConfigs.isEmpty()) {
            filteredPojoEndpoints.addAll(scannedPojoEndpoints);
        } else {
            for (ServerApplicationConfig config : serverApplicationConfigs) {
                // Each config receives its own copy of the scanned sets, so changes one config
                // makes do not affect the next; null results are skipped, and the results of all
                // configs are combined.
                Set<ServerEndpointConfig> configFilteredEndpoints =
                        config.getEndpointConfigs(
                                new HashSet<Class<? extends Endpoint>>(scannedEndpointClazzes));
                if (configFilteredEndpoints != null) {
                    filteredEndpointConfigs.addAll(configFilteredEndpoints);
                }
                Set<Class<?>> configFilteredPojos =
                        config.getAnnotatedEndpointClasses(new HashSet<Class<?>>(scannedPojoEndpoints));
                if (configFilteredPojos != null) {
                    filteredPojoEndpoints.addAll(configFilteredPojos);
                }
            }

            // Logged when application configs exist but together select nothing to deploy.
            if (logger.isLoggable(JeusMessage_WebSocketServer._0028_LEVEL)
                    && filteredEndpointConfigs.isEmpty()
                    && filteredPojoEndpoints.isEmpty()) {
                logger.log(JeusMessage_WebSocketServer._0028_LEVEL, JeusMessage_WebSocketServer._0028,
                        serverApplicationConfigs);
            }
        }

        // Programmatic configs are registered before annotated classes. The first
        // DeploymentException stops the loop and is rethrown wrapped, and endpoints registered
        // before it stay in the container.
        try {
            for (ServerEndpointConfig config : filteredEndpointConfigs) {
                wsServerContainer.addEndpoint(config);
            }
            for (Class<?> clazz : filteredPojoEndpoints) {
                wsServerContainer.addEndpoint(clazz);
            }
        } catch (DeploymentException e) {
            throw new ServletException(e);
        }
    }

    /**
     * Initialize the server container
     * @param servletContext the context to create the container for
     * @param initBySciMechanism true if initialized by this sci, else by jeus deployment component.
     * @return the created container
     */
    static WebSocketServerContainer init(ServletContext servletContext,
                                         boolean initBySciMechanism) {
        WebSocketServerContainer wsServerContainer = new WebSocketServerContainer(servletContext);
        // This is the standard attribute name under which applications look up the
        // ServerContainer.
        servletContext.setAttribute(
                "javax.websocket.server.ServerContainer", wsServerContainer);
        ((Context)servletContext).setWebSocketServerContainerManagementView(wsServerContainer);

        // The listener calls closeAuthenticatedSession when an HTTP session is destroyed, closing
        // the WebSocket sessions indexed under its id.
        servletContext.addListener(new WebSocketSessionListener(wsServerContainer));

        // Only the initializer path adds the context listener; a caller that passes false gets the
        // container and the session listener only.
        if (initBySciMechanism)
            servletContext.addListener(new WebSocketContextListener());

        return wsServerContainer;
    }


}

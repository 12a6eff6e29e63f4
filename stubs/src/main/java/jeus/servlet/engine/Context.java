// Stand-in for the application server's servlet context of a web module: Tomcat's context facade
// plus the module's descriptor, deployer, virtual host and session manager.
package jeus.servlet.engine;

import org.apache.catalina.core.ApplicationContext;
import org.apache.catalina.core.ApplicationContextFacade;
import org.apache.catalina.core.StandardContext;

import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.WebSocketDescriptor;
import jeus.servlet.websocket.ServerContainerManagementView;
import jeus.spi.servlet.sessionmanager.WebSessionManager;

public class Context extends ApplicationContextFacade {

    private final StandardContext standardContext;
    private final ContextDescriptor contextDescriptor;
    private final WebModuleDeployer webModuleDeployer = new WebModuleDeployer();
    private volatile ServerContainerManagementView webSocketServerContainerManagementView;

    public Context(ApplicationContext applicationContext, StandardContext standardContext,
                   WebSocketDescriptor webSocketDescriptor) {
        super(applicationContext);
        this.standardContext = standardContext;
        this.contextDescriptor = new ContextDescriptor(webSocketDescriptor);
    }

    public ContextDescriptor getContextDescriptor() {
        return contextDescriptor;
    }

    public WebModuleDeployer getWebModuleDeployer() {
        return webModuleDeployer;
    }

    public void setWebSocketServerContainerManagementView(ServerContainerManagementView view) {
        this.webSocketServerContainerManagementView = view;
    }

    /** True once the module has started, its context listeners run. */
    public boolean isContextInitialized() {
        return standardContext.getState().isAvailable();
    }

    public VirtualHost getVirtualHost() {
        return new VirtualHost(standardContext.getParent().getName());
    }

    public String getContextName() {
        return standardContext.getName();
    }

    public WebSessionManager getWebSessionManager() {
        return new WebSessionManager(standardContext.getManager());
    }

    /** The module's deployment descriptor; null WebSocket settings mean no WebSocket container. */
    public static class ContextDescriptor {

        private final WebSocketDescriptor webSocketDescriptor;

        ContextDescriptor(WebSocketDescriptor webSocketDescriptor) {
            this.webSocketDescriptor = webSocketDescriptor;
        }

        public WebSocketDescriptor getWebSocketDescriptor() {
            return webSocketDescriptor;
        }
    }

    /** The virtual host the module is deployed on. */
    public static class VirtualHost {

        private final String name;

        VirtualHost(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}

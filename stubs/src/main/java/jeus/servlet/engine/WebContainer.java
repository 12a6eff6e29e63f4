// Stand-in for the application server's web container: an embedded Tomcat 9 on one address that
// deploys web modules. Each module's servlet context is the server's Context, its request is
// pushed into the ExecutionContext while it is served, and its container initializer gets the
// module classes that the initializer's @HandlesTypes names.
package jeus.servlet.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.HandlesTypes;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;

import jeus.servlet.deployment.descriptor.WebSocketDescriptor;
import jeus.util.ExecutionContext;

public class WebContainer {

    /** ExecutionContext key of the engine's request while it is served. */
    public static final String REQUEST_INSTANCE = "jeus.servlet.engine.request_instance";

    private final Tomcat tomcat = new Tomcat();
    private final File baseDir;

    public WebContainer(String address, int port) throws IOException {
        baseDir = Files.createTempDirectory("webcontainer").toFile();
        tomcat.setBaseDir(baseDir.getPath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", address);
        tomcat.getHost();
    }

    public void start() throws LifecycleException {
        tomcat.start();
    }

    /** The port the connector listens on (the bound one when 0 was asked for). */
    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * Deploys a web module at contextPath ("" for the root) with the given WebSocket settings (null:
     * none) and starts it when the server runs; initializer gets those of appClasses it handles.
     */
    public WebModule deploy(String contextPath, WebSocketDescriptor webSocketDescriptor,
                            ServletContainerInitializer initializer, Class<?>... appClasses) {
        String name = contextPath.isEmpty() ? "ROOT" : contextPath.substring(1);
        WebModule module = new WebModule(webSocketDescriptor);
        module.setName(name);
        module.setPath(contextPath);
        File docBase = new File(baseDir, "webapps/" + name);
        docBase.mkdirs();
        module.setDocBase(docBase.getPath());
        module.addLifecycleListener(new Tomcat.FixContextListener());
        StandardManager manager = new StandardManager();
        manager.setPathname(null);
        module.setManager(manager);
        Tomcat.addServlet(module, "default", new DefaultServlet());
        module.addServletMappingDecoded("/", "default");
        module.getPipeline().addValve(new RequestInstanceValve());
        module.addServletContainerInitializer(initializer, handledClasses(initializer, appClasses));
        tomcat.getHost().addChild(module);
        return module;
    }

    /** Stops and removes the module, which runs its context listeners' contextDestroyed. */
    public void undeploy(WebModule module) {
        tomcat.getHost().removeChild(module);
    }

    public void stop() throws LifecycleException {
        tomcat.stop();
        tomcat.destroy();
    }

    private static Set<Class<?>> handledClasses(ServletContainerInitializer initializer, Class<?>[] appClasses) {
        HandlesTypes handlesTypes = initializer.getClass().getAnnotation(HandlesTypes.class);
        if (handlesTypes == null) {
            return null;
        }
        Set<Class<?>> result = new HashSet<>();
        for (Class<?> clazz : appClasses) {
            for (Class<?> type : handlesTypes.value()) {
                boolean handled = type.isAnnotation()
                        ? clazz.isAnnotationPresent(type.asSubclass(java.lang.annotation.Annotation.class))
                        : type.isAssignableFrom(clazz) && type != clazz;
                if (handled) {
                    result.add(clazz);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** A Tomcat context whose servlet context is the server's Context. */
    public static class WebModule extends StandardContext {

        private final WebSocketDescriptor webSocketDescriptor;
        private Context engineContext;

        WebModule(WebSocketDescriptor webSocketDescriptor) {
            this.webSocketDescriptor = webSocketDescriptor;
        }

        @Override
        public synchronized ServletContext getServletContext() {
            super.getServletContext();
            if (engineContext == null) {
                engineContext = new Context(context, this, webSocketDescriptor);
            }
            return engineContext;
        }
    }

    /** Keeps the engine's request in the ExecutionContext while the module serves it. */
    private static class RequestInstanceValve extends ValveBase {

        RequestInstanceValve() {
            super(true);
        }

        @Override
        public void invoke(Request request, Response response) throws IOException, ServletException {
            ExecutionContext.pushToContextStacks(REQUEST_INSTANCE, new HttpServletRequestImpl(request.getRequest()));
            try {
                getNext().invoke(request, response);
            } finally {
                ExecutionContext.popFromContextStacks(REQUEST_INSTANCE);
            }
        }
    }
}

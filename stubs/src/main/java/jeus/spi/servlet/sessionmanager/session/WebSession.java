// Stand-in for the application server's HTTP session; hands on to a Tomcat session.
package jeus.spi.servlet.sessionmanager.session;

import org.apache.catalina.Session;

import jeus.spi.servlet.sessionmanager.WebSessionManager;

public class WebSession {

    private final Session session;
    private final SessionConfig sessionConfig;

    public WebSession(Session session, WebSessionManager manager) {
        this.session = session;
        this.sessionConfig = new SessionConfig(manager);
    }

    public String getId() {
        return session.getId();
    }

    public Object getAttribute(String name) {
        return session.getSession().getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        session.getSession().setAttribute(name, value);
    }

    public void access() {
        session.access();
    }

    public void endAccess() {
        session.endAccess();
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    /** The session settings of the web module, with the manager of its sessions. */
    public static class SessionConfig {

        private final WebSessionManager manager;

        SessionConfig(WebSessionManager manager) {
            this.manager = manager;
        }

        public WebSessionManager getWebSessionManager() {
            return manager;
        }
    }
}

// Stand-in for the application server's session manager; hands on to the Tomcat context's
// session manager. There is one server and no backup, so an update has no one to write to.
package jeus.spi.servlet.sessionmanager;

import java.io.IOException;

import org.apache.catalina.Manager;
import org.apache.catalina.Session;

import jeus.spi.servlet.sessionmanager.session.WebSession;

public class WebSessionManager {

    private final Manager manager;

    public WebSessionManager(Manager manager) {
        this.manager = manager;
    }

    /** The live session of that id, or null when it ended. */
    public WebSession getSession(String id) {
        try {
            Session session = manager.findSession(id);
            return session == null || !session.isValid() ? null : new WebSession(session, this);
        } catch (IOException e) {
            return null;
        }
    }

    /** Replicates the session to the backup server: none here. */
    public void updateSession(WebSession session, boolean writeThrough) {
    }
}

// Stand-in for the application server's Servlet 3.1 upgrade handler. It is a javax one, so Tomcat
// can run it; Tomcat's connection is handed on as the server's WebConnection.
package jeus.servlet.std31.http;

public interface HttpUpgradeHandler extends javax.servlet.http.HttpUpgradeHandler {

    void init(WebConnection connection);

    @Override
    default void init(javax.servlet.http.WebConnection connection) {
        init(new WebConnection(connection));
    }
}

/*
 * Holds the names used to find the server container in the servlet context and to read the binary
 * and text buffer size init parameters; it cannot be instantiated.
 */
package org.apache.tomcat.websocket.server;

public class ServerConstants {

    public static final String SERVER_CONTAINER_SERVLET_CONTEXT_ATTRIBUTE =
            "javax.websocket.server.ServerContainer";
    public static final String BINARY_BUFFER_SIZE_SERVLET_CONTEXT_INIT_PARAM =
            "jeus.websocket.binaryBufferSize";
    public static final String TEXT_BUFFER_SIZE_SERVLET_CONTEXT_INIT_PARAM =
            "jeus.websocket.textBufferSize";

    private ServerConstants() {
        // Hide default constructor
    }
}

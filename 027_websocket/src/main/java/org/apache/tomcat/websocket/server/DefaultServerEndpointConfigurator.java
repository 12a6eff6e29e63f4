/*
 * Supplies the default server-side handshake choices. It creates a new endpoint object through the
 * public no-argument constructor, picks the first client-requested subprotocol that the endpoint
 * supports, and keeps the installed extensions whose names the client asked for, in the client's
 * order. It accepts every origin and leaves the handshake response unchanged.
 */
package org.apache.tomcat.websocket.server;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.Extension;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The container's default configurator: any origin, the client's first subprotocol that the
 * endpoint supports, the requested extensions that the endpoint has, in the client's order, and a
 * new endpoint instance per connection.
 */
public class DefaultServerEndpointConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        try {
            // Only a public no-argument constructor is found. A missing constructor, an abstract
            // class or a constructor that throws all surface as a ReflectiveOperationException and
            // end in the catch.
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            InstantiationException ie = new InstantiationException(clazz.getName());
            // The reflective failure is kept as the cause, so the caller sees both the class name
            // and the underlying reason.
            ie.initCause(e);
            throw ie;
        }
    }

    @Override
    public String getNegotiatedSubprotocol(List<String> supported, List<String> requested) {
        // The client's order decides the result: requested [x, chat] against supported [chat, x]
        // gives x.
        for (String request : requested) {
            if (supported.contains(request)) {
                return request;
            }
        }
        // When no requested name is supported, the result is an empty string rather than null.
        return "";
    }

    @Override
    public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested) {
        List<Extension> result = new ArrayList<>();
        for (Extension request : requested) {
            for (Extension extension : installed) {
                // Only names are compared. The installed extension is the one added, so the
                // client's parameters are not carried over; "x-test; a=1" yields plain x-test.
                if (extension.getName().equals(request.getName())) {
                    result.add(extension);
                    // Stopping at the first installed match means each requested name adds at most
                    // one entry.
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean checkOrigin(String originHeaderValue) {
        return true;
    }

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
    }
}

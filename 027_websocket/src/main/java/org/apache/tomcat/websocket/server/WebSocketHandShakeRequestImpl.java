/*
 * Captures a servlet upgrade request as a javax.websocket handshake request. The constructor reads
 * the query string, principal, existing HTTP session and its id, servlet context, peer address,
 * full request URI, parameters and every header into final fields. The getters then answer from
 * those copies, and the parameter and header lists are wrapped as unmodifiable. isUserInRole still
 * calls into the held servlet request. getWebSession resolves the stored session id through the
 * context's session manager, but only when the servlet context is a Context.
 */
package org.apache.tomcat.websocket.server;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.server.HandshakeRequest;

import jeus.servlet.engine.Context;
import jeus.spi.servlet.sessionmanager.session.WebSession;

import org.apache.tomcat.websocket.CaseInsensitiveHeaderNameMap;

/**
 * The handshake request as the endpoint sees it. Everything but isUserInRole is copied when the
 * handshake starts, since the servlet request is reused once the connection is upgraded.
 */
public class WebSocketHandShakeRequestImpl implements HandshakeRequest {

    private final HttpServletRequest request;
    private final URI requestUri;
    private final Map<String, List<String>> parameterMap;
    private final String queryString;
    private final Principal userPrincipal;
    private final Map<String, List<String>> headers;
    private final HttpSession httpSession;
    private final String httpSessionId;
    private final ServletContext servletContext;
    private final String peerInfo;

    public WebSocketHandShakeRequestImpl(HttpServletRequest request) {
        this.request = request;
        this.queryString = request.getQueryString();
        this.userPrincipal = request.getUserPrincipal();
        // getSession(false) never creates a session, so with none both the session and its id stay
        // null.
        this.httpSession = request.getSession(false);
        // The id is kept on its own so that getWebSession can look the session up later without
        // touching the servlet request.
        this.httpSessionId = httpSession == null ? null : httpSession.getId();
        this.servletContext = request.getServletContext();
        // The remote address and port are joined by a colon.
        this.peerInfo = request.getRemoteAddr() + ":" + request.getRemotePort();

        // getRequestURI excludes the query string, so it is appended here: path /app/chat with
        // query a=1 becomes /app/chat?a=1.
        StringBuilder uri = new StringBuilder(request.getRequestURI());
        if (queryString != null) {
            uri.append('?').append(queryString);
        }
        try {
            this.requestUri = new URI(uri.toString());
        } catch (URISyntaxException e) {
            // A path or query that java.net.URI rejects fails the whole construction with an
            // unchecked exception.
            throw new IllegalArgumentException(e);
        }

        Map<String, List<String>> parameters = new HashMap<>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            // Arrays.asList is backed by the servlet's array. The unmodifiable wrapper keeps
            // endpoints from writing through to that array.
            parameters.put(entry.getKey(), Collections.unmodifiableList(Arrays.asList(entry.getValue())));
        }
        this.parameterMap = Collections.unmodifiableMap(parameters);

        Map<String, List<String>> headerMap = new HashMap<>();
        Enumeration<String> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // Collections.list drains the enumeration, so a header sent several times keeps each
            // value as a separate list element.
            headerMap.put(name, Collections.unmodifiableList(Collections.list(request.getHeaders(name))));
        }
        this.headers = new CaseInsensitiveHeaderNameMap(headerMap, true);
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    @Override
    public URI getRequestURI() {
        return requestUri;
    }

    /** Only answers during the handshake, while the servlet request is still in use. */
    @Override
    public boolean isUserInRole(String role) {
        // With no principal the answer is false, and the servlet request is not consulted.
        return userPrincipal != null && request.isUserInRole(role);
    }

    @Override
    public Object getHttpSession() {
        return httpSession;
    }

    @Override
    public Map<String, List<String>> getParameterMap() {
        return parameterMap;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    public String getHttpSessionId() {
        return httpSessionId;
    }

    /** The HTTP session as the server's session manager holds it, or null when there is none. */
    public WebSession getWebSession() {
        // With no session id, or a servlet context of another type, there is nothing to look up.
        if (httpSessionId == null || !(servletContext instanceof Context)) {
            return null;
        }
        return ((Context) servletContext).getWebSessionManager().getSession(httpSessionId);
    }

    /** The context path, "/" for the root context. */
    public String getContextPathAdjusted() {
        String contextPath = servletContext.getContextPath();
        // The servlet API reports the root context as an empty path; this method returns "/"
        // instead.
        return contextPath.isEmpty() ? "/" : contextPath;
    }

    public String getPeerInfo() {
        return peerInfo;
    }
}

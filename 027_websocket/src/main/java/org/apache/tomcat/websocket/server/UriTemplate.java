package org.apache.tomcat.websocket.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.DeploymentException;

import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketServer;

/**
 * An endpoint path such as "/chat/{room}": its segments, each a literal or a {parameter}. The
 * normalized path numbers the parameters ("/chat/{0}"), so templates that differ only in
 * parameter names are the same path.
 */
public class UriTemplate {

    private final String normalizedPath;
    private final List<String> segments = new ArrayList<>();
    /** Parameter name per segment, null for a literal segment. */
    private final List<String> parameterNames = new ArrayList<>();
    private final boolean hasParameters;

    public UriTemplate(String path) throws DeploymentException {
        if (path == null || !path.startsWith("/") || path.contains("?")) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0008,
                    new Object[] { path }));
        }
        StringBuilder normalized = new StringBuilder();
        Set<String> seen = new HashSet<>();
        String[] parts = path.split("/", -1);
        int parameterCount = 0;
        for (int i = 1; i < parts.length; i++) {
            String segment = parts[i];
            if (segment.isEmpty() && (i < parts.length - 1 || parts.length > 2)) {
                // "/" alone is the root; any other empty segment ("//", a trailing "/") is not allowed
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0025,
                        new Object[] { path }));
            }
            normalized.append('/');
            if (segment.startsWith("{") && segment.endsWith("}") && segment.length() > 2) {
                String name = segment.substring(1, segment.length() - 1);
                if (name.contains("{") || name.contains("}")) {
                    throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0007,
                            new Object[] { segment, path }));
                }
                if (!seen.add(name)) {
                    throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0024,
                            new Object[] { name }));
                }
                normalized.append('{').append(parameterCount++).append('}');
                parameterNames.add(name);
            } else if (segment.contains("{") || segment.contains("}")) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0007,
                        new Object[] { segment, path }));
            } else {
                normalized.append(segment);
                parameterNames.add(null);
            }
            segments.add(segment);
        }
        this.normalizedPath = normalized.toString();
        this.hasParameters = parameterCount > 0;
    }

    /**
     * Matches a request path, taken as a template with no parameters: the path parameters by name,
     * or null when the literal segments differ.
     */
    public Map<String, String> match(UriTemplate candidate) {
        if (candidate.segments.size() != segments.size()) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < segments.size(); i++) {
            String name = parameterNames.get(i);
            String value = candidate.segments.get(i);
            if (name != null) {
                result.put(name, value);
            } else if (!segments.get(i).equals(value)) {
                return null;
            }
        }
        return result;
    }

    public boolean hasParameters() {
        return hasParameters;
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public String getNormalizedPath() {
        return normalizedPath;
    }
}

/*
 * Holds an extension's fixed name and a parameter list filled only through the package-private
 * addParameter. getParameters returns the live list, so later additions show up to earlier
 * callers, who can also modify it.
 */
package org.apache.tomcat.websocket;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.Extension;

public class WebSocketExtension implements Extension {

    private final String name;
    private final List<Parameter> parameters = new ArrayList<Parameter>();

    WebSocketExtension(String name) {
        this.name =name;
    }


    void addParameter(Extension.Parameter parameter) {
        parameters.add(parameter);
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public List<Extension.Parameter> getParameters() {
        return parameters;
    }
}

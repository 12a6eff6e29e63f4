/*
 * Stand-in for the agent container's module deployment descriptor: a properties resource
 * naming the module and its class.
 */
package com.sun.cacao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DeploymentDescriptor {

    private final String name;
    private final String moduleClass;

    public DeploymentDescriptor(String name, String moduleClass) {
        this.name = name;
        this.moduleClass = moduleClass;
    }

    /** Reads the descriptor from a classpath resource with the keys module.name and module.class. */
    public static DeploymentDescriptor load(String resource) throws IOException {
        Properties p = new Properties();
        try (InputStream in = DeploymentDescriptor.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("No deployment descriptor " + resource);
            }
            p.load(in);
        }
        return new DeploymentDescriptor(p.getProperty("module.name"), p.getProperty("module.class"));
    }

    public String getName() {
        return name;
    }

    public String getModuleClass() {
        return moduleClass;
    }
}

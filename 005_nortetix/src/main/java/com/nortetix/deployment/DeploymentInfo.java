/*
 * Loads a properties stream once in the constructor and shows the loaded pairs in toString.
 */
package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * What an application says about itself in its deployment.properties.
 */
public class DeploymentInfo implements Serializable {
    private final Properties properties = new Properties();

    public DeploymentInfo(InputStream stream) throws IOException {
        // The stream is closed after loading, even when loading fails, so callers hand over
        // ownership of it.
        try (InputStream in = stream) {
            properties.load(in);
        }
    }

    @Override
    public String toString() {
        return "DeploymentInfo" + properties;
    }
}

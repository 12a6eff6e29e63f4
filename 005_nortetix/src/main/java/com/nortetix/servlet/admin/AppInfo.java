package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;

import java.io.Serializable;
import java.net.URL;

/**
 * An application installed in the daemon's Tomcat.
 */
public class AppInfo implements Serializable {

    /** The states that the Tomcat manager lists, and error when the application does not answer. */
    public enum Status {running, stopped, error}

    public String name;
    public Status status;
    public int sessionCount;
    public String applicationPath;
    public DeploymentInfo deploymentInfo;
    /** null when the application answers through the web server; else the port it answers on, or -1 if none. */
    public Integer accessiblePort;
    public URL url;
    public String warningMessage;
    public TomcatForwardingException forwardingException;

    @Override
    public String toString() {
        return "AppInfo{name=" + name + ", status=" + status + ", sessionCount=" + sessionCount + ", applicationPath="
                + applicationPath + ", url=" + url + ", accessiblePort=" + accessiblePort + ", deploymentInfo=" + deploymentInfo + '}';
    }
}

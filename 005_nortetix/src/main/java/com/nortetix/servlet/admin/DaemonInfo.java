package com.nortetix.servlet.admin;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetAddress;

/**
 * The daemon's state, as getInfo returns it.
 */
public class DaemonInfo implements Serializable {
    public BigDecimal version;
    public int tomcatPort;
    public File dir360Works;
    public InetAddress daemonAddress;
    /** Why Tomcat could not be started when the daemon started, or null. */
    public Throwable startupError;
    /** What the daemon is doing now, or null. */
    public String currentStatus;

    @Override
    public String toString() {
        return "DaemonInfo{version=" + version + ", tomcatPort=" + tomcatPort + ", dir360Works=" + dir360Works
                + ", daemonAddress=" + daemonAddress + ", startupError=" + startupError + ", currentStatus=" + currentStatus + '}';
    }
}

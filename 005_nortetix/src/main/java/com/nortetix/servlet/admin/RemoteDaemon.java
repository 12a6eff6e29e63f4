/*
 * Declares the commands a client can call on the daemon over RMI. Each method declares
 * RemoteException, as RMI requires of a Remote interface. The calls that act on applications, and
 * startTomcat, also declare ApplicationException, TomcatStoppedException or both, for failures the
 * daemon reports itself.
 */
package com.nortetix.servlet.admin;

import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The commands that the daemon takes over RMI (bound as com.nortetix.servlet.admin.RemoteDaemon in the registry on port 43734).
 */
public interface RemoteDaemon extends Remote {

    /**
     * DaemonInfo and AppInfo implement Serializable, so RMI can copy them back to the caller.
     */
    DaemonInfo getInfo() throws RemoteException;

    void setDir360Works(File dir360Works) throws RemoteException;

    Map<String, AppInfo> getApplications(boolean testRunning) throws ApplicationException, RemoteException, TomcatStoppedException;

    AppInfo installWar(String applicationName, URL warFileLocation, int byteLength, Map<String, String> redirects)
            throws RemoteException, ApplicationException, TomcatStoppedException;

    AppInfo startApplication(String name) throws ApplicationException, RemoteException, TomcatStoppedException;

    AppInfo stopApplication(String name) throws ApplicationException, RemoteException;

    boolean undeployApplication(String applicationName, boolean restartWebServer, Map<String, String> redirects)
            throws RemoteException, TomcatStoppedException;

    void startTomcat() throws RemoteException, ApplicationException;

    void stopTomcat() throws RemoteException;

    void shutdown() throws RemoteException;
}

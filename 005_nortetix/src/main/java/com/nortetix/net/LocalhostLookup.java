package com.nortetix.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Looks up the name of this machine.
 */
public class LocalhostLookup {

    public static String getLocalhostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}

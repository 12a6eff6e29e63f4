package com.nortetix.servlet.admin;

/**
 * Thrown when the web server cannot be set up to forward requests to Tomcat.
 */
public class TomcatForwardingException extends Exception {

    public TomcatForwardingException(String message) {
        super(message);
    }
}

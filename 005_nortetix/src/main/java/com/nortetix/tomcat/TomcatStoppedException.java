package com.nortetix.tomcat;

/**
 * Thrown when Tomcat does not answer because it is not running.
 */
public class TomcatStoppedException extends Exception {

    public TomcatStoppedException(String message) {
        super(message);
    }
}

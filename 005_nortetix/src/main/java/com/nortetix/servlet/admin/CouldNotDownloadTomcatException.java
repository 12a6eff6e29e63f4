package com.nortetix.servlet.admin;

/**
 * Thrown when Tomcat is missing and cannot be downloaded.
 */
public class CouldNotDownloadTomcatException extends ApplicationException {

    public CouldNotDownloadTomcatException(String message, Throwable cause) {
        super(message, cause);
    }
}

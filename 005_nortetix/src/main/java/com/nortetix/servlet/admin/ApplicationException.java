package com.nortetix.servlet.admin;

/**
 * Thrown when the daemon cannot carry out a command on Tomcat or an application; the message is shown to the user.
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
